package com.lanmelix.core.async;

/**
 * Base class of callbacks that take any result.
 */
@SuppressWarnings("rawtypes")
public abstract class SuccessCallback implements ICallback {
}
