package com.vp.vpserver.shared.scrum;

/**
 * The story map of a scrum project.
 */
public class ScStoryMapDTO {
}
