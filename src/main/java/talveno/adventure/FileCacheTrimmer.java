/*
 * Deletes files under a cache directory, oldest creation time first, until about enough kilobytes
 * are gone to bring the total down to a target size in megabytes. getFileInfo walks the tree,
 * recording each file's path and attributes and summing sizes, and skips any path containing
 * "osmdata". trimCache sorts that list and deletes from its front. trimCacheInBackground runs
 * trimCache on a low-priority daemon thread. All sizes are whole kilobytes from integer division,
 * so a file under 1024 bytes counts as zero.
 */
package talveno.adventure;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each instance of this class trims the file cache.
 */
public class FileCacheTrimmer {

    private File cacheRoot;

    public FileCacheTrimmer(File cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    public void trimCache(long targetSizeInMegabytes) throws IOException {
        long startTime=System.currentTimeMillis();
        List<FileDetails> fileList = new ArrayList<>();

        long currentSizeInKb = getFileInfo(fileList);

        long totalTime = System.currentTimeMillis() - startTime;

        System.out.println("SizeInKB=" + currentSizeInKb);
        System.out.println("Total time=" + (totalTime/1000) + " seconds");

        // Oldest files are deleted first.
        fileList.sort(Comparator.comparing(o -> o.attributes.creationTime()));

        long targetSizeInKilobytes = targetSizeInMegabytes * 1024;

        // For a 600 MB cache (614400 KB) and a 500 MB target (512000 KB), this gives 102400 KB. If
        // the cache is already at or under the target, the value is zero or negative and the loop
        // stops before deleting anything.
        long sizeOfFilesToDeleteInKB = (currentSizeInKb - targetSizeInKilobytes);
        long sizeOfFilesDeletedInKB = 0;

        System.out.println("Size of files to delete is " + sizeOfFilesToDeleteInKB + " kb");

        for (FileDetails file : fileList) {

            // Stop once enough has been deleted.
            if (sizeOfFilesDeletedInKB >= sizeOfFilesToDeleteInKB){
                break;
            }

            // The size is counted before the delete is tried, so a file that fails to delete still
            // counts toward the amount to remove.
            sizeOfFilesDeletedInKB += file.attributes.size() / 1024;
            boolean result = file.path.toFile().delete();
            if (!result){
                System.out.println("failed to delete file " + file.path);
            }
        }

        // Integer division truncates, so anything under 1 MB is reported as 0 MB.
        System.out.println("Finished deleting. Size of files deleted is " + (sizeOfFilesDeletedInKB / 1024) + " MB");

        totalTime = System.currentTimeMillis() - startTime;

        System.out.println("Total time=" + (totalTime/1000) + " seconds");
    }

    private long getFileInfo(Collection<FileDetails> list) throws IOException {
        // An AtomicLong serves as a mutable total, because the anonymous visitor cannot assign to
        // a local variable.
        AtomicLong result = new AtomicLong(0);
        Files.walkFileTree(cacheRoot.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {

                // Do not trim OSM (OpenStreetMap) cache.
                if (isOSMDataFile(file)) {
                    return FileVisitResult.CONTINUE;
                }

                list.add(new FileDetails(file, attrs));
                result.set(result.longValue() + (attrs.size() / 1024));

                return FileVisitResult.CONTINUE;
            }
        });
        return result.longValue();
    }

    private boolean isOSMDataFile(Path file) {
        // Matches the substring anywhere in the full path, so every file under a directory whose
        // name contains it is also skipped.
        return file.toString().contains("osmdata");
    }

    public void trimCacheInBackground(final int targetSizeInMegabytes) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // isNetworkAvailable always returns true, so this branch never skips the trim.
                if (!isNetworkAvailable()) {
                    System.out.println("Internet is not available. Skipping file cache trimming");
                    return;
                }

                try {
                    trimCache(targetSizeInMegabytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // As a daemon thread it does not keep the JVM alive at exit. An IOException is only
        // printed and is not reported to the caller.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private boolean isNetworkAvailable() {
        return true;
    }

    private static class FileDetails {
        Path path;
        BasicFileAttributes attributes;

        private FileDetails(Path path, BasicFileAttributes attributes) {
            this.path = path;
            this.attributes = attributes;
        }

    }

}
