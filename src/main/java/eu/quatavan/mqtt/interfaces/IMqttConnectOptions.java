/*
 * Connection settings: clean-session flag, keep-alive interval, and user name and password
 * credentials.
 */
package eu.quatavan.mqtt.interfaces;

public interface IMqttConnectOptions {

    boolean getCleanSession();

    int getKeepAliveInterval();

    char[] getPassword();

    String getUserName();

    void setCleanSession(boolean clean);

    /**
     * The setter takes a short while the getter returns an int.
     */
    void setKeepAliveInterval(short keepAlive);

    void setPassword(char[] password);

    void setUserName(String userName);

}
