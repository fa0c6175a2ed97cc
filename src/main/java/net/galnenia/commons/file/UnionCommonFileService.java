package net.galnenia.commons.file;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.galnenia.commons.util.Jobs;

/**
 * Spreads files over groups of file services: a path goes to the first group whose condition
 * accepts it (a group without condition accepts all), and is then read from and written to all
 * services of that group as a UnionCommonFile.
 */
public class UnionCommonFileService implements CommonFileService {

    private static class Group {
        private CommonFileCondition condition;
        private List<CommonFileServiceItem> items;
        /**
         * Not counted in the read weights.
         */
        private List<CommonFileService> asyncServices;
        /**
         * Sum of the positive weights, set by init. It stays 0 until init runs, which sends every
         * read to the first service.
         */
        private float totalWeight;
    }

    private List<Group> groups = new ArrayList<>();
    private boolean readOnly;
    private boolean writeSuccessOnAll;

    /**
     * @param readOnly          writes are refused
     * @param writeSuccessOnAll a write succeeds only if it succeeds on every service of the group
     */
    public UnionCommonFileService(boolean readOnly, boolean writeSuccessOnAll) {
        this.readOnly = readOnly;
        this.writeSuccessOnAll = writeSuccessOnAll;
    }

    /**
     * Runs a write to an asynchronous service in the background.
     */
    public static void runAsync(Runnable runnable) {
        Jobs.runWithQueue(runnable);
    }

    /**
     * Groups are tried in the order they are added.
     *
     * @param condition     the paths of the group, null for all
     * @param items         the services written in the call, with their read weights
     * @param asyncServices the services written in the background
     */
    public void addGroup(CommonFileCondition condition, List<CommonFileServiceItem> items, List<CommonFileService> asyncServices) {
        Group group = new Group();
        group.condition = condition;
        group.items = items;
        group.asyncServices = asyncServices;
        // The weights are summed only by init, so call it after the last group is added.
        groups.add(group);
    }

    /**
     * Sums the read weights of each group; call after the last addGroup.
     */
    public void init() {
        for (Group group : groups) {
            float total = 0;
            for (CommonFileServiceItem item : group.items) {
                // Weights of zero or less are left out, as they are in getIndex.
                if (item.getWeight() > 0) {
                    total += item.getWeight();
                }
            }
            group.totalWeight = total;
        }
    }

    /**
     * Picks the service reads start at, at random in proportion to the weights; the first one when
     * no weight is set.
     */
    private int getIndex(Group group) {
        if (group.totalWeight <= 0) {
            return 0;
        }
        // Example: weights 1, 0, 3 give a total of 4. An r below 1 picks service 0, and an r from
        // 1 up to 4 picks service 2. Service 1 is never picked.
        float r = ThreadLocalRandom.current().nextFloat() * group.totalWeight;
        int n = group.items.size();
        for (int i = 0; i < n; i++) {
            float weight = group.items.get(i).getWeight();
            if (weight > 0) {
                r -= weight;
                if (r < 0) {
                    return i;
                }
            }
        }
        // Reached only if float rounding keeps r from going below zero.
        return n - 1;
    }

    @Override
    public CommonFile getFile(String path) throws IOException {
        for (Group group : groups) {
            // A group with no services is skipped even if its condition accepts the path.
            if (group.items.isEmpty() || group.condition != null && !group.condition.accept(path)) {
                continue;
            }
            List<CommonFile> files = new ArrayList<>(group.items.size());
            for (CommonFileServiceItem item : group.items) {
                files.add(item.getService().getFile(path));
            }
            List<CommonFile> asyncFiles = new ArrayList<>(group.asyncServices.size());
            for (CommonFileService service : group.asyncServices) {
                asyncFiles.add(service.getFile(path));
            }
            // The start index is drawn anew for each file, so reads spread over the services by
            // weight.
            return new UnionCommonFile(files, asyncFiles, readOnly, writeSuccessOnAll, getIndex(group));
        }
        // No group accepted the path. A group without a condition would catch every path.
        throw new IOException("no file service for " + path);
    }
}
