/*
 * Event that carries one Social value, set in the constructor and only read after that.
 */
package me.sonar.android.async.event;

import me.sonar.android.model.Social;

public class ServiceConnectedEvent {

    private Social social;

    public ServiceConnectedEvent(Social social) {
        this.social = social;
    }

    public Social getSocial() {
        return social;
    }
}
