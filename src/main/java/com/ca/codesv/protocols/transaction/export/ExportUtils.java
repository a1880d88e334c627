package com.ca.codesv.protocols.transaction.export;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for placing exported stubs in a "stubs" folder under an export directory and for naming
 * stub files.
 */
public class ExportUtils {
    public static final String STUB_FOLDER_NAME = "stubs";

    /**
     * Synchronously cleans the given directory.
     *
     * @param dirpath the directory which should be cleaned
     */
    public static void cleanDirectory(String dirpath) {
        // Removes contents depth-first, because File.delete fails on a non-empty directory. The
        // directory passed in is emptied but never deleted itself.
        File directorytoClean = new File(dirpath);
        for (File file : directorytoClean.listFiles()) {
            if (file.isDirectory()) {
                cleanDirectory(file.getAbsolutePath());
            }
            file.delete();
        }
    }

    /**
     * Creates directory which contains exported stubs for a particular TxV.
     * Returned path should point to a root directory regardless of whether root directory existed beforehand.
     *
     * @param exportDir the directory under which stubs should be exported
     * @param clean whether the content of an already existing stub directory should be deleted
     * @return the path of a created directory (when method returns this directory/file with given path must
     *          already exist on the file system)
     * @throws RuntimeException when exportDir is missing or can't be used as a path
     */
    public static String createStubDirectory(String exportDir, boolean clean) {
        // A null exportDir throws here, before any file system access.
        String stubDirPath = getStubRootPath(exportDir);
        try {
            // Paths.get throws InvalidPathException for a string the platform cannot parse as a
            // path. That exception is rethrown as RuntimeException with the original exportDir.
            if (Files.exists(Paths.get(stubDirPath))) {
                if (clean) {
                    cleanDirectory(stubDirPath);
                }
                return stubDirPath;
            }
        } catch (InvalidPathException exception) {
            throw new RuntimeException("Export directory path is incorrect: " + exportDir);
        }
        File dir = new File(stubDirPath);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new RuntimeException("Cannot create stub directory: " + stubDirPath);
        }
        return stubDirPath;
    }

    /**
     * Adds the stubs folder with exactly one separator. On Unix, "/tmp/out" and "/tmp/out/" both
     * give "/tmp/out/stubs".
     */
    public static String getStubRootPath(String exportPath) {
        if (exportPath == null) {
            throw new RuntimeException("Export directory is not specified");
        }
        if (exportPath.endsWith(File.separator)) {
            return combinePaths(exportPath, STUB_FOLDER_NAME);
        } else {
            return combinePaths(exportPath, File.separator, STUB_FOLDER_NAME);
        }
    }

    /**
     * Plain concatenation. No separators are inserted and nothing is normalized.
     */
    public static String combinePaths(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Scans frames from innermost outward. It returns the first method that follows a run of
     * frames from the com.ca.codesv.protocols packages, which is the caller of this library, such
     * as a test method. This method's own frame starts that run. Returns null if no frame follows
     * the run.
     */
    public static String getJunitMethodName() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        boolean codesvStackFound = false;
        for (StackTraceElement stackTraceElement : stackTrace) {
            if (stackTraceElement != null && stackTraceElement.getClassName().contains("com.ca.codesv.protocols")) {
                if (!codesvStackFound) {
                    codesvStackFound = true;
                }
            } else if (codesvStackFound) {
                return stackTraceElement.getMethodName();
            }
        }
        return null;
    }

    /**
     * Gives names like "testGet - <md5 hex>.json". The caller prefix is dropped when no caller
     * outside the package is found.
     */
    public static String createDslFileName(String dsl) {
        if (dsl == null) {
            return "empty.json";
        }
        String baseName = getJunitMethodName();
        if (baseName == null) {
            return checksum(dsl) + ".json";
        }
        return baseName + " - " + checksum(dsl) + ".json";
    }

    /**
     * Removes previously exported stubs whose file name contains the checksum of the given DSL.
     */
    public static void deleteDuplicateStubs(String dirPath, String dsl) {
        if (dirPath == null) {
            return;
        }
        File folder = new File(dirPath);
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles == null) {
            return;
        }
        for (File file : listOfFiles) {
            // Matches by substring, so any file whose name contains the checksum text is deleted,
            // whatever its prefix.
            if (file.getName().contains(checksum(dsl))) {
                file.delete();
            }
        }
    }

    /**
     * Returns the MD5 digest as unsigned hex. BigInteger.toString drops leading zeros, so the
     * result can be shorter than 32 characters. getBytes uses the platform charset, so non-ASCII
     * DSL can hash differently on another platform. If MD5 is unavailable, the fallback is
     * String.hashCode in decimal, which may be negative.
     */
    public static String checksum(final String dsl) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(dsl.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            return number.toString(16);
        } catch (NoSuchAlgorithmException ex) {
            return String.valueOf(dsl.hashCode());
        }
    }
}
