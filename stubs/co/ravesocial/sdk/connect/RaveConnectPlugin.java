// Stand-in for the Rave Social SDK's sign-in plugin types (sign-in service).
package co.ravesocial.sdk.connect;

public interface RaveConnectPlugin
{
    enum RaveTokenType { ACCESS }
}
