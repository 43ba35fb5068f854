// Stand-in for the Rave Social SDK's "user already signed in" error (sign-in service).
package co.ravesocial.sdk;

public class RaveAlreadyAuthenticatedException extends RaveException
{
    public RaveAlreadyAuthenticatedException(String message)
    {
        super(message);
    }
}
