package core.model;

/**
 * A user story as a diagram controller looks it up through its UserStoryProvider; made by
 * app.userstory.UserStoryConverter from the stored story.
 */
public class UserStoryDetail {
}
