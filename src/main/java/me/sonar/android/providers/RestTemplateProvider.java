/*
 * Each call to get() builds a new RestTemplate: a request factory with fixed timeouts, a converter
 * list that replaces the template's defaults, and one interceptor that adds headers before every
 * exchange. The injected metadata helper is the only state, and the interceptor reads it at
 * request time rather than at build time.
 */
package me.sonar.android.providers;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.sonar.android.utility.ApplicationMetadataHelper;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

/**
 * The app's REST client (SonarModule binds it as a singleton). Strings go out and come in as they
 * are (the form posts send their encoded params as a String), maps as forms, everything else as
 * JSON through Jackson, which skips properties the models do not have. Every request carries the
 * app's extra headers from ApplicationMetadataHelper.
 */
public class RestTemplateProvider implements Provider<RestOperations> {
    /**
     * Milliseconds: a connection must open within 15 seconds and a read may block up to 30 seconds
     * before the request fails with an exception.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final ApplicationMetadataHelper applicationMetadataHelper;

    @Inject
    public RestTemplateProvider(ApplicationMetadataHelper applicationMetadataHelper) {
        this.applicationMetadataHelper = applicationMetadataHelper;
    }

    @Override
    public RestOperations get() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(CONNECT_TIMEOUT);
        requestFactory.setReadTimeout(READ_TIMEOUT);
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        ObjectMapper objectMapper = new ObjectMapper();
        // Turning this off for the whole mapper means unknown JSON fields are skipped even for
        // classes that lack @JsonIgnoreProperties.
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MappingJacksonHttpMessageConverter jacksonConverter = new MappingJacksonHttpMessageConverter();
        jacksonConverter.setObjectMapper(objectMapper);

        // RestTemplate tries converters in list order, so a String body or String response is
        // handled by the string converter before Jackson can try to treat it as JSON.
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(new StringHttpMessageConverter());
        converters.add(new FormHttpMessageConverter());
        converters.add(jacksonConverter);
        restTemplate.setMessageConverters(converters);

        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
        interceptors.add(new ClientHttpRequestInterceptor() {
            @Override
            public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
                // The headers come from the helper on each request, so they are not fixed when the
                // template is built.
                applicationMetadataHelper.addExtraHeaders(request.getHeaders());
                return execution.execute(request, body);
            }
        });
        // This is the only interceptor, so it wraps every request this template sends.
        restTemplate.setInterceptors(interceptors);

        return restTemplate;
    }
}
