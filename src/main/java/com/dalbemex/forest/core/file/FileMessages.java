/*
 * Builds the four file-protocol user messages, each pairing a type code with a payload. REQ
 * carries the requested name, ACK_OK the file info, ACK_NONE a text reason and TRANS the client's
 * accept flag.
 */
package com.dalbemex.forest.core.file;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.message.UserMessage;

public class FileMessages {

    public static final int REQ = 10;

    public static final int ACK_OK = 20;

    public static final int ACK_NONE = 30;

    public static final int TRANS = 40;

    public static UserMessage newRequestMessage(NioSession session, String resource) {
        UserMessage message = new UserMessage();

        message.messageType = REQ;
        message.messageData = resource;

        return message;
    }

    public static UserMessage newAckOkMessage(NioSession session, CoreFileInfo resource) {
        UserMessage message = new UserMessage();

        message.messageType = ACK_OK;
        message.messageData = resource;

        return message;
    }

    public static UserMessage newAckNoneMessage(NioSession session, String resource) {
        UserMessage message = new UserMessage();

        message.messageType = ACK_NONE;
        message.messageData = resource;

        return message;
    }

    public static UserMessage newTransMessage(NioSession session, boolean trans) {
        UserMessage message = new UserMessage();

        message.messageType = TRANS;
        // The boolean is autoboxed here, and the server casts it back to boolean.
        message.messageData = trans;

        return message;
    }

}
