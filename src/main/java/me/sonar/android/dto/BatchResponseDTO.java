package me.sonar.android.dto;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The server's answer to a batch upload (installed apps, invites). The app reads none of its
 * fields, so whatever the server sends is accepted and dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchResponseDTO {
}
