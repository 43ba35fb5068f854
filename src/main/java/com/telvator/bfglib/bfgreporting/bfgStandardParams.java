package com.telvator.bfglib.bfgreporting;

/**
 * Base of the event payloads carried in bfgMTSWrapperParams.data. Gson writes the exposed fields of
 * the runtime subclass, so every subclass field that goes to the server carries @Expose.
 */
public class bfgStandardParams {
}
