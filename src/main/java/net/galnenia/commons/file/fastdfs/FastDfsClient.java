package net.galnenia.commons.file.fastdfs;

import java.io.IOException;
import java.io.OutputStream;

import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.io.CacheData;

/**
 * Client of a FastDFS cluster: asks a tracker which storage server to use, then does the upload,
 * download, metadata or delete there. Connections come from FastDfsPools. Files are named by
 * their path "group/remote file name" as upload returns it.
 */
public class FastDfsClient {
    private String trackers;
    private String[] trackerHosts;
    private int[] trackerPorts;

    /**
     * @param trackers the trackers as "host:port", several separated by commas; they are tried in
     *                 this order
     */
    public FastDfsClient(String trackers) {
        this.trackers = trackers;
        // For example "t1:22122,t2:22122" gives hosts t1 and t2, both on port 22122; entries are
        // split at their last colon.
        String[] ss = trackers.split(",");
        trackerHosts = new String[ss.length];
        trackerPorts = new int[ss.length];
        for (int i = 0; i < ss.length; i++) {
            String s = ss[i].trim();
            int index = s.lastIndexOf(':');
            trackerHosts[i] = s.substring(0, index);
            trackerPorts[i] = Integer.parseInt(s.substring(index + 1));
        }
    }

    public String getTrackers() {
        return trackers;
    }

    /**
     * Asks the trackers in turn until one answers; an error status is thrown at once.
     */
    private <T extends Pkg> T queryTracker(Pkg request, T response) throws IOException {
        // Only the first failure is kept, and it is thrown when every tracker fails.
        IOException ex0 = null;
        for (int i = 0; i < trackerHosts.length; i++) {
            // Closing returns a pooled connection; send has already released it after a wire
            // failure.
            try (FastDfs tracker = FastDfsPools.getFastDfs(trackerHosts[i], trackerPorts[i])) {
                tracker.send(request, response);
            } catch (IOException ex) {
                if (ex0 == null) {
                    ex0 = ex;
                }
                // An I/O failure moves on to the next tracker in the configured order.
                continue;
            }
            // Kept outside the try, so only send failures lead to the next tracker.
            check(response, "tracker query");
            return response;
        }
        throw ex0;
    }

    /**
     * Status 0 is success; any other status is reported together with the action.
     */
    private static void check(Pkg response, String action) throws NonfatalFastDfsException {
        if (response.getStatus() != 0) {
            throw new NonfatalFastDfsException(action + " failed, status " + response.getStatus());
        }
    }

    private static <T extends Pkg> T send(StoreResp store, Pkg request, T response) throws IOException {
        // The port comes as an 8-byte long and is narrowed to int.
        try (FastDfs storage = FastDfsPools.getFastDfs(store.getIp(), (int) store.getPort())) {
            return storage.send(request, response);
        }
    }

    /**
     * Stores a file.
     *
     * @param groupName the group to store in, null to let the tracker choose
     * @param input     the content
     * @param extName   the file extension without dot (at most 6 bytes), may be null
     * @return the path of the new file, such as "group1/M00/00/00/xxx.jpg"
     */
    public String upload(String groupName, Inputable input, String extName) throws IOException {
        // Without a group the tracker also chooses the group.
        QueryStoreResp store = queryTracker(groupName == null ? new QueryStore() : new QueryStoreWithGroup(groupName), new QueryStoreResp());
        CacheData data;
        // A CacheData input is sent as it is; any other input is first copied into a temporary
        // CacheData.
        if (input instanceof CacheData) {
            data = (CacheData) input;
        } else {
            data = new CacheData();
            input.writeTo(data);
            data.flushData();
        }
        try {
            UploadFile upload = new UploadFile();
            upload.setStorageIndex(store.getStorageIndex());
            // A missing extension is sent as an empty string.
            upload.setExtName(extName == null ? "" : extName);
            upload.setData(data);
            UploadFileResp response = send(store, upload, new UploadFileResp());
            check(response, "upload");
            // For example "group1" + "/" + "M00/00/00/xxx.jpg".
            return response.getGroupName() + "/" + response.getFileName();
        } finally {
            // Only the temporary copy is cleared; the caller's CacheData is left intact.
            if (data != input) {
                data.clear();
            }
        }
    }

    /**
     * Writes the content of a file to out.
     *
     * @throws NonfatalFastDfsException if the file does not exist
     */
    public void download(String path, OutputStream out) throws IOException {
        QueryFetch fetch = new QueryFetch(path);
        StoreResp store = queryTracker(fetch, new StoreResp());
        DataPkg response = new DataPkg();
        // a CacheData receives the content directly
        if (out instanceof CacheData) {
            response.setData((CacheData) out);
        }
        // send does not check the status, so check runs next, before any content is used.
        send(store, new DownloadFile(fetch), response);
        check(response, "download " + path);
        // Otherwise the content was buffered in a new CacheData, which is copied to out and
        // cleared even when the copy fails.
        if (!(out instanceof CacheData)) {
            CacheData data = response.getData();
            try {
                data.writeTo(out);
            } finally {
                data.clear();
            }
        }
    }

    /**
     * Size, creation time and crc32 of a file, null if it does not exist.
     */
    public FastDfsFileInfo getFileInfo(String path) throws IOException {
        QueryFetch fetch = new QueryFetch(path);
        StoreResp store = queryTracker(fetch, new StoreResp());
        // No status check here; toFile gives null for a missing file.
        return send(store, new QueryFile(fetch), new QueryFileResp()).toFile();
    }

    /**
     * The metadata of a file, null if it has none.
     */
    public Metadatas getMetadata(String path) throws IOException {
        QueryFetch fetch = new QueryFetch(path);
        StoreResp store = queryTracker(fetch, new StoreResp());
        GetMetadataResp response = send(store, new GetMetadata(fetch), new GetMetadataResp());
        check(response, "get metadata of " + path);
        return response.getMetadatas();
    }

    /**
     * @param overwrite true to replace all metadata of the file, false to merge into it
     */
    public void setMetadata(String path, Metadatas metadatas, boolean overwrite) throws IOException {
        // Changes use QueryUpdate while reads use QueryFetch; the request reuses the query's group
        // and name.
        QueryUpdate update = new QueryUpdate(path);
        StoreResp store = queryTracker(update, new StoreResp());
        SetMetadata request = new SetMetadata(update);
        request.setMetadatas(metadatas);
        request.setOverwrite(overwrite);
        check(send(store, request, new EmptyPkg()), "set metadata of " + path);
    }

    /**
     * Deletes a file and drops it from the file cache.
     */
    public void delete(String path) throws IOException {
        QueryUpdate update = new QueryUpdate(path);
        StoreResp store = queryTracker(update, new StoreResp());
        check(send(store, new DeleteFile(update), new EmptyPkg()), "delete " + path);
        // Reached only after check has passed, so a failed delete leaves the cache entry in place.
        FastDfsFileCaches.remove(this, path);
    }
}
