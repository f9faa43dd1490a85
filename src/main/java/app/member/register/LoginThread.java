/*
 * Sends the login request off the main thread. It builds JSON from the owner's activity and args
 * with ImageDownloader.requestLogin and sends it through owner.requester, with the reply handled
 * by owner.loginCallback.
 */
package app.member.register;

import org.json.JSONObject;

import app.image.ImageDownloader;

public class LoginThread extends Thread
{
    public final LoginFragment owner;

    public LoginThread(LoginFragment owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        JSONObject json = ImageDownloader.requestLogin(owner.activity, owner.args);
        owner.requester.sendJsonBody(owner.activity, json.toString(), owner.loginCallback);
    }
}
