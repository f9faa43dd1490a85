/*
 * Sends the menu-list request off the main thread. It builds JSON from the owner's args with
 * ImageDownloader.buildMenuListRequest and sends it through owner.requester, with the reply
 * handled by owner.menuCallback.
 */
package app.member.register;

import org.json.JSONObject;

import app.image.ImageDownloader;

public class MenuListThread extends Thread
{
    public final LoginFragment owner;

    public MenuListThread(LoginFragment owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        JSONObject json = ImageDownloader.buildMenuListRequest(owner.activity, owner.args);
        owner.requester.sendJsonBody(owner.activity, json.toString(), owner.menuCallback);
    }
}
