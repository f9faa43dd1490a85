package app.member.register;

import org.json.JSONObject;

import app.request.ImageDownloader;

public class MenuListThread extends Thread
{
    public final LoginFragment owner;

    public MenuListThread(LoginFragment owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        JSONObject json = ImageDownloader.requestMenuList(owner.activity, owner.args);
        owner.requester.sendJsonBody(owner.activity, json.toString(), owner.menuCallback);
    }
}
