/*
 * Callback the decoder invokes once for each fully decoded message.
 */
package com.dalbemex.forest.core.message.codec;

import com.dalbemex.forest.core.message.CoreMessage;

public interface CoreMessageDecoderEvents {
	void onCoreMessageDecoded(CoreMessage message);
}
