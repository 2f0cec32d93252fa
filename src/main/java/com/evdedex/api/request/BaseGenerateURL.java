package com.evdedex.api.request;

/**
 * Base of the requests that ask the messaging service for a file URL.
 */
public abstract class BaseGenerateURL extends AbstractRequest {
}
