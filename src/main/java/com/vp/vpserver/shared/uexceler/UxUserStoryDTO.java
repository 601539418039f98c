package com.vp.vpserver.shared.uexceler;

/**
 * A user story with its details.
 */
public class UxUserStoryDTO {
}
