package com.vp.vpserver.server.diagram.rest;

/**
 * A step run on an object after it is loaded and before it is changed or deleted, e.g. an access
 * check that throws to stop the change.
 */
public interface Preprocessor<T> {

	void preprocess(T target);
}
