package core.format;

/**
 * The format of the project files that a project source reads.
 */
public interface FileFormat {
}
