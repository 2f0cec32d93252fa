package com.evdedex.messaging.commands;

import com.evdedex.infra.Command;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;

/**
 * Base of the commands that fetch a conversation's messages (from the messaging service over the
 * socket, or from the history service over HTTP) and store them; the callback hears when they
 * are stored or the fetch failed.
 */
public abstract class BasicQueryMessagesCommand implements Command {

    protected final Messaging controller;
    protected final String brandID;
    protected final String targetId;
    protected final String conversationServerId;
    protected final boolean updateUI;
    /**
     * Optional; the UMS subclass checks it for null, so a command without a callback still runs
     * and reports to nobody.
     */
    protected BaseAmsSocketConnectionCallback mResponseCallBack;

    public BasicQueryMessagesCommand(Messaging controller, String brandId, String targetId, String conversationId, boolean updateUI) {
        this.controller = controller;
        this.brandID = brandId;
        this.targetId = targetId;
        // The id given as conversationId is kept as the conversation's server id.
        this.conversationServerId = conversationId;
        this.updateUI = updateUI;
    }

    public void setResponseCallBack(BaseAmsSocketConnectionCallback responseCallBack) {
        mResponseCallBack = responseCallBack;
    }

    @Override
    public abstract void execute();
}
