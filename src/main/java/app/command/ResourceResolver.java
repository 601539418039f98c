/*
 * Resolves names, files and neighbouring revision numbers for one teamwork project at one fixed
 * revision by delegating to a TeamworkService. The file lookups log and return null when the
 * service throws PersistentException. nextEdition and previousEdition step through the revision
 * array fixed at construction.
 */
package app.command;

import java.io.File;

import org.orm.PersistentException;

import app.repository.ProjectHandle;
import app.user.LicenseHolder;
import core.source.RevisionResolver;
import core.log.Log2;

final class ResourceResolver implements RevisionResolver {
        final TeamworkService factory;
        final LicenseHolder project;
        final String projectName;
        final long revision;
        /**
         * Revision numbers read once when the resolver is made; nextEdition and previousEdition
         * give true neighbours only when this array is ascending.
         */
        final int[] editions;
        
        ResourceResolver(TeamworkService facade, LicenseHolder projectHandle, String projectName, long revision, int[] realEditions) {
            this.factory = facade;
            this.project = projectHandle;
            this.projectName = projectName;
            this.revision = revision;
            this.editions = realEditions;
        }
        
        /**
         * Returns null when the service finds no handle for the path.
         */
        public String resolveName(String[] editionPath) {
            ProjectHandle namespaceHandle = factory.findProjectHandle(project, projectName, editionPath);
            if (namespaceHandle == null) {
                return null;
            } else {
                return namespaceHandle.getName();
            }
        }
        
        public File resolveFile(int edition, String[] editionPath) {
            try {
                return factory.getRevisionFile(project, projectName, "vpp", revision, edition, editionPath);
            } catch (PersistentException ex) {
                Log2.error(ex);
                return null;
            }
        }
        
        public File resolveOtherFile(int edition, String[] editionPath) {
            try {
                return factory.getRevisionDataFile(project, projectName, revision, edition, editionPath);
            } catch (PersistentException ex) {
                Log2.error(ex);
                return null;
            }
        }
        
        /**
         * Returns the entry after an exact match, or the first entry larger than edition; past the
         * end it falls back to edition + 1. Example with {2, 5, 9}: 5 gives 9, 3 gives 5, 9 gives
         * 10.
         */
        public int nextEdition(int edition) {
            int i;
            for (i = 0; i < editions.length; i++) {
                if (editions[i] == edition) {
                    if (i + 1 < editions.length) {
                        return editions[i + 1];
                    }
                } else if (editions[i] > edition) {
                    return editions[i];
                }
            }
            return edition + 1;
        }

        /**
         * Mirrors nextEdition, scanning from the end. With {2, 5, 9}: 5 gives 2, 7 gives 5, 2
         * gives 1.
         */
        public int previousEdition(int edition) {
            int i;
            for (i = editions.length - 1; i >= 0; i--) {
                if (editions[i] == edition) {
                    if (i > 0) {
                        return editions[i - 1];
                    }
                } else if (editions[i] < edition) {
                    return editions[i];
                }
            }
            return edition - 1;
        }
    }
