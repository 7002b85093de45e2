package org.fenbevo.core;

import java.io.File;

/**
 * Entry point to the core's shared services.
 */
public class Core {

    /**
     * Gives the paths of temporary files, under a folder of java.io.tmpdir.
     */
    public static class Workspace {

        private final File tempDir = new File(System.getProperty("java.io.tmpdir"), //$NON-NLS-1$
                "fenbevo"); //$NON-NLS-1$

        /**
         * Returns the path of the named file under the temp folder, with its parent folders
         * made. The file itself is not created.
         */
        public String getTempFile(String name) {
            File file = new File(tempDir, name);
            file.getParentFile().mkdirs();
            return file.getAbsolutePath();
        }

    }

    private static final Workspace WORKSPACE = new Workspace();

    private Core() {
    }

    public static Workspace getWorkspace() {
        return WORKSPACE;
    }

}
