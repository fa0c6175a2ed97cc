/*
 * Combines several CommonFile members into one. Reads and queries try the synchronous members one
 * by one, starting at the index position and wrapping around, and return the first usable answer.
 * Failures are held back, and the first one is rethrown only when no member answered. Writes go to
 * every synchronous member in list order: they either stop at the first failure when
 * writeSuccessOnAll is set, or succeed if at least one member succeeded. They are then repeated on
 * each asynchronous member through UnionCommonFileService.runAsync, where failures are only
 * logged. getParent, getSubFile and list build new unions from the members' results with the same
 * flags and index, and return a plain member when only one result exists.
 */
package net.galnenia.commons.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.io.CacheData;

/**
 * 同时作用于多个文件,当某个文件不可用的时候自动跳过
 */
public class UnionCommonFile implements CommonFile {

    /**
     * Synchronous members; writes to them finish or fail before the method returns, and queries
     * read only these members except where a method says otherwise.
     */
    private List<CommonFile> files;
    /**
     * Asynchronous members; writes to them are queued only after the synchronous phase returns
     * normally, and their failures are only logged. Reads fall back to them only in
     * openInputStream and getInputable.
     */
    private List<CommonFile> asyncFiles;
    /**
     * When set, every mutating method calls CommonFileUtils.readOnly() before touching any member.
     */
    private boolean readOnly;
    /**
     * When set, createNewFile, mkdir, mkdirs, upload and openOutputStream pass on the first member
     * failure at once, and members already changed keep their change; delete and
     * deleteWithEmptyParent do not consult it.
     */
    private boolean writeSuccessOnAll;
    /**
     * Start position for rotated reads: with three members and index 1 the order is 1, 2, 0. It is
     * passed unchanged into every union built by getParent, getSubFile and list.
     */
    private int index;

    /**
     * @param files             同步文件
     * @param asyncFiles        异步文件,写操作异步执行
     * @param readOnly          只读
     * @param writeSuccessOnAll 写操作要求所有同步文件都成功
     * @param index             读取优先索引位置,可变换读取优先文件
     */
    public UnionCommonFile(List<CommonFile> files, List<CommonFile> asyncFiles, boolean readOnly, boolean writeSuccessOnAll, int index) {
        this.files = files;
        this.asyncFiles = asyncFiles;
        this.readOnly = readOnly;
        this.writeSuccessOnAll = writeSuccessOnAll;
        this.index = index;
    }

    /**
     * @param index        读取优先索引位置,可变换读取优先文件
     */
    public UnionCommonFile(List<CommonFile> files, List<CommonFile> asyncFiles, int index) {
        // Defaults to writable and to requiring every synchronous write to succeed.
        this(files, asyncFiles, false, true, index);
    }

    public List<CommonFile> getFiles() {
        return files;
    }

    public List<CommonFile> getAsyncFiles() {
        return asyncFiles;
    }

    /**
     * Hands a non-null failure to ExceptionUtils.wrapException and ignores null; getName uses it
     * because it declares no IOException.
     */
    static void handleException0(Throwable ex) {
        if(ex != null) {
            ExceptionUtils.wrapException(ex);
        }
    }

    /**
     * Rethrows an IOException unchanged so callers see the member's own error, and hands any other
     * throwable to ExceptionUtils.wrapException. Null is a no-op, so callers may pass ex0 even
     * when nothing failed.
     */
    static void handleException(Throwable ex) throws IOException {
        if(ex != null) {
            if(ex instanceof IOException) {
                throw (IOException) ex;
            }
            ExceptionUtils.wrapException(ex);
        }
    }

    @Override
    public CommonFile getParent() throws IOException {
        // Only the first failure is kept, and it is reported only when no synchronous member
        // yields a parent.
        Throwable ex0 = null;

        int n = files.size();

        List<CommonFile> parentFiles = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Visits members from index onward and wraps, so parentFiles ends up in that rotated
            // order.
            CommonFile file = files.get((i + index) % n);
            try{
                parentFiles.add(file.getParent());
            }catch (Throwable ex) {
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }

        // Async parents are collected too, and their failures also feed ex0, but they never decide
        // whether the call succeeds.
        List<CommonFile> asyncParentFiles = new ArrayList<>(n);
        for (CommonFile file : asyncFiles) {
            try{
                asyncParentFiles.add(file.getParent());
            }catch (Throwable ex) {
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        // With no parents the first failure is thrown; with no failure either, the code falls
        // through and builds a union with an empty member list.
        if(parentFiles.isEmpty()){
            handleException(ex0);
        }else if(parentFiles.size() == 1) {
            // A single parent is returned as is, so the async parents are dropped.
            return parentFiles.get(0);
        }
        // The new union keeps the parents in the rotated order collected above and applies index
        // to that order again.
        return new UnionCommonFile(parentFiles,asyncParentFiles,readOnly,writeSuccessOnAll,index);
    }

    @Override
    public String getName() {
        // Reads members in list order, not rotated from index, and returns the first non-null
        // name.
        Throwable ex0 = null;

        for (CommonFile file : files) {
            try{
                String name = file.getName();
                if(name == null){
                    continue;
                }
                return name;
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        // Reached only when every member returned null or failed.
        handleException0(ex0);
        return null;
    }

    @Override
    public boolean exists() throws IOException{
        // True as soon as any synchronous member exists. A failure is rethrown only if no member
        // said true, so one failing member plus others answering false still ends in an exception.
        // Async members are not asked.
        Throwable ex0 = null;

        int n = files.size();
        for (int i = 0; i < n; i++) {
            CommonFile file = files.get((i + index) % n);
            try{
                if(!file.exists()){
                    continue;
                }
                return true;
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        handleException(ex0);
        return false;
    }

    @Override
    public boolean isDirectory() throws IOException {
        // Same rule as exists: the first true wins, and failures surface only when no member said
        // true.
        Throwable ex0 = null;

        int n = files.size();
        for (int i = 0; i < n; i++) {
            CommonFile file = files.get((i + index) % n);
            try{
                if(!file.isDirectory()){
                    continue;
                }
                return true;
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        handleException(ex0);
        return false;
    }

    @Override
    public boolean isFile() throws IOException {
        // Same rule as exists, applied to isFile.
        Throwable ex0 = null;

        int n = files.size();
        for (int i = 0; i < n; i++) {
            CommonFile file = files.get((i + index) % n);
            try{
                if(!file.isFile()){
                    continue;
                }
                return true;
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        handleException(ex0);
        return false;
    }

    @Override
    public long lastModified() throws IOException{
        // Returns the first positive timestamp in rotated order; zero or negative values count as
        // unknown and are skipped, so members giving 0 and 1700 yield 1700. Returns 0 when none is
        // positive and none failed.
        Throwable ex0 = null;

        int n = files.size();
        for (int i = 0; i < n; i++) {
            CommonFile file = files.get((i + index) % n);
            try{
                long lastModified = file.lastModified();
                if(lastModified <= 0){
                    continue;
                }
                return lastModified;
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        handleException(ex0);
        return 0;
    }


    @Override
    public long length() throws IOException{
        // Same as lastModified: a member reporting 0 is skipped, so a file that is empty on every
        // member yields 0 without an error.
        Throwable ex0 = null;

        int n = files.size();
        for (int i = 0; i < n; i++) {
            CommonFile file = files.get((i + index) % n);
            try{
                long length = file.length();
                if(length <= 0){
                    continue;
                }
                return length;
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        handleException(ex0);
        return 0;
    }

    @Override
    public void createNewFile() throws IOException {
        if (readOnly) {
            CommonFileUtils.readOnly();
        }

        // Members are tried in list order; b records whether at least one succeeded.
        Throwable ex0 = null;
        boolean b = false;
        for (CommonFile file : files) {
            try{
                file.createNewFile();
                b = true;
            }catch (Throwable ex){
                // With writeSuccessOnAll an IOException propagates at once, leaving later members
                // untried and earlier ones already created.
                if (writeSuccessOnAll) {
                    handleException(ex);
                }
                if(ex0 == null) {
                    ex0 = ex;
                }
            }
        }
        // Without writeSuccessOnAll the call fails only when no member succeeded.
        if(!b) {
            handleException(ex0);
        }

        // Each queued task captures its own member and only logs its failure, so the caller never
        // learns of it.
        if (!asyncFiles.isEmpty()) {
            for (CommonFile file : asyncFiles) {
                UnionCommonFileService.runAsync(()-> {
                    try{
                        file.createNewFile();
                    }catch (Throwable ex){
                        ExceptionUtils.logException("create new file fail,path:" + file.getName(),ex);
                    }
                });
            }
        }
    }

    @Override
    public void delete() throws IOException {
        if (readOnly) {
            CommonFileUtils.readOnly();
        }

        // writeSuccessOnAll is not consulted here: the delete succeeds if any synchronous member
        // deletes.
        Throwable ex0 = null;
        boolean b = false;
        for (CommonFile file : files) {
            try{
                file.delete();
                b = true;
            }catch (Throwable ex){
                if(ex0 == null) {
                    ex0 = ex;
                }
            }
        }

        if(!b) {
            handleException(ex0);
        }

        if (!asyncFiles.isEmpty()) {
            for (CommonFile file : asyncFiles) {
                UnionCommonFileService.runAsync(()-> {
                    try{
                        file.delete();
                    }catch (Throwable ex){
                        ExceptionUtils.logException("delete file fail,path:" + file.getName(),ex);
                    }
                });
            }
        }
    }

    @Override
    public void deleteWithEmptyParent() throws IOException {
        if (readOnly) {
            CommonFileUtils.readOnly();
        }

        // Same any-member-succeeds rule as delete, followed by the same async repeat.
        Throwable ex0 = null;
        boolean b = false;
        for (CommonFile file : files) {
            try{
                file.deleteWithEmptyParent();
                b = true;
            }catch (Throwable ex){
                if(ex0 == null) {
                    ex0 = ex;
                }
            }
        }
        if(!b) {
            handleException(ex0);
        }
        if (!asyncFiles.isEmpty()) {
            for (CommonFile file : asyncFiles) {
                UnionCommonFileService.runAsync(()-> {
                    try{
                        file.deleteWithEmptyParent();
                    }catch (Throwable ex){
                        ExceptionUtils.logException("delete file fail,path:" + file.getName(),ex);
                    }
                });
            }
        }
    }

    @Override
    public CommonFile[] list() throws IOException {
        Throwable ex0 = null;

        // Members are read in list order; null arrays are skipped and do not count as failures.
        List<CommonFile[]> fileLists = new ArrayList<>(files.size());
        for (CommonFile file : files) {
            try {
                CommonFile[] list = file.list();
                if (list != null) {
                    fileLists.add(list);
                }
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }

        // Async listings are read only to attach async children by name; they cannot satisfy the
        // call on their own.
        List<CommonFile[]> asyncFileLists = new ArrayList<>(asyncFiles.size());
        for (CommonFile file : asyncFiles) {
            try {
                CommonFile[] list = file.list();
                if (list != null) {
                    asyncFileLists.add(list);
                }
            } catch (Throwable ex) {
                if (ex0 == null) {
                    ex0 = ex;
                }
            }
        }
        // If no synchronous member listed anything, the first failure is thrown. With no failure
        // at all, the maps stay empty and an empty array is returned.
        if(fileLists.isEmpty()){
            handleException(ex0);
        }else if(fileLists.size() == 1) {
            // A single listing is returned as is, without any async children.
            return fileLists.get(0);
        }

        // Groups children by name so that each name across members becomes one union.
        Map<String,List<CommonFile>> filesMap = new HashMap<>();
        Map<String,List<CommonFile>> asyncFilesMap = new HashMap<>();

        for (CommonFile[] fileList : fileLists) {
            for (CommonFile file : fileList) {
                String name = file.getName();
                // The local files and asyncFiles shadow the fields of the same names.
                List<CommonFile> files = filesMap.get(name);
                if(files == null){
                    filesMap.put(name,files = new ArrayList<>());
                }
                files.add(file);
            }
        }

        for (CommonFile[] fileList : asyncFileLists) {
            for (CommonFile file : fileList) {
                String name = file.getName();
                List<CommonFile> files = asyncFilesMap.get(name);
                if(files == null){
                    asyncFilesMap.put(name,files = new ArrayList<>());
                }
                files.add(file);
            }
        }

        // Members listing [a, b] and [b, c] give three results: a and c with one member each, b
        // with two. Names that appear only in async listings are dropped, and the order follows
        // HashMap iteration, so it has no defined order.
        CommonFile[] result = new CommonFile[filesMap.size()];
        int i = 0;
        for (Map.Entry<String, List<CommonFile>> entry : filesMap.entrySet()) {
            String key = entry.getKey();
            List<CommonFile> asyncFiles = asyncFilesMap.get(key);
            if(asyncFiles == null){
                asyncFiles = new ArrayList<>();
            }
            // Each child union inherits this union's flags and index.
            result[i++] = new UnionCommonFile(entry.getValue(),asyncFiles,readOnly,writeSuccessOnAll,index);
        }
        return result;
    }

    @Override
    public CommonFile getSubFile(String name) throws IOException {
        Throwable ex0 = null;

        List<CommonFile> subFiles = new ArrayList<>(files.size());

        int n = files.size();
        for (int i = 0; i < n; i++) {
            // Rotated order, as in the read methods.
            CommonFile file = files.get((i + index) % n);
            try{
                CommonFile subFile = file.getSubFile(name);
                // A null sub file is skipped, not treated as an error.
                if (subFile != null) {
                    subFiles.add(subFile);
                }
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }

        // Async sub files are collected only to go into the returned union.
        List<CommonFile> asyncSubFiles = new ArrayList<>(asyncFiles.size());
        for (CommonFile file : asyncFiles) {
            try{
                CommonFile subFile = file.getSubFile(name);
                if (subFile != null) {
                    asyncSubFiles.add(subFile);
                }
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        // With no synchronous sub file, the first failure is thrown; otherwise null is returned.
        if(subFiles.isEmpty()){
            handleException(ex0);
            return null;
        }
        // One sub file is returned directly, and the async sub files are dropped.
        if(subFiles.size() == 1) {
            return subFiles.get(0);
        }
        return new UnionCommonFile(subFiles,asyncSubFiles,readOnly,writeSuccessOnAll,index);
    }

    @Override
    public void mkdir() throws IOException {
        if (readOnly) {
            CommonFileUtils.readOnly();
        }

        // Follows createNewFile: writeSuccessOnAll fails fast, otherwise one success is enough,
        // and then the async members are queued.
        Throwable ex0 = null;
        boolean b = false;
        for (CommonFile file : files) {
            try{
                file.mkdir();
                b = true;
            }catch (Throwable ex){
                if (writeSuccessOnAll) {
                    handleException(ex);
                }
                if(ex0 == null) {
                    ex0 = ex;
                }
            }
        }
        if(!b) {
            handleException(ex0);
        }
        if (!asyncFiles.isEmpty()) {
            for (CommonFile file : asyncFiles) {
                UnionCommonFileService.runAsync(()-> {
                    try{
                        file.mkdir();
                    }catch (Throwable ex){
                        ExceptionUtils.logException("mkdir fail,path:" + file.getName(),ex);
                    }
                });
            }
        }
    }

    @Override
    public void mkdirs() throws IOException {
        if (readOnly) {
            CommonFileUtils.readOnly();
        }

        // Same flow as mkdir.
        Throwable ex0 = null;
        boolean b = false;
        for (CommonFile file : files) {
            try{
                file.mkdirs();
                b = true;
            }catch (Throwable ex){
                if (writeSuccessOnAll) {
                    handleException(ex);
                }
                if(ex0 == null) {
                    ex0 = ex;
                }
            }
        }
        if(!b) {
            handleException(ex0);
        }
        if (!asyncFiles.isEmpty()) {
            for (CommonFile file : asyncFiles) {
                UnionCommonFileService.runAsync(()-> {
                    try{
                        file.mkdirs();
                    }catch (Throwable ex){
                        ExceptionUtils.logException("mkdirs fail,path:" + file.getName(),ex);
                    }
                });
            }
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {
        Throwable ex0 = null;

        // Tries synchronous members in rotated order and returns the first non-null stream; the
        // remaining members are not opened.
        int n = files.size();
        for (int i = 0; i < n; i++) {
            CommonFile file = files.get((i + index) % n);
            try{
                InputStream in = file.openInputStream();
                if (in == null) {
                    continue;
                }
                return in;
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        // Only then tries async members, rotated by the same index with their own count; an empty
        // async list skips the loop, so no modulo by zero happens.
        n = asyncFiles.size();
        for (int i = 0; i < n; i++) {
            CommonFile file = asyncFiles.get((i + index) % n);
            try{
                InputStream in = file.openInputStream();
                if (in == null) {
                    continue;
                }
                return in;
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        // Returns null when every member returned null and none failed.
        handleException(ex0);
        return null;
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        if (readOnly) {
            CommonFileUtils.readOnly();
        }

        // Async members are refused with an IOException before any synchronous stream is opened.
        if(!asyncFiles.isEmpty()) {
            throw new IOException("cannot openOutputStream for async file");
        }

        // With one member its own stream is returned, without the fan-out wrapper.
        if(files.size() == 1) {
            return files.get(0).openOutputStream();
        }
        Throwable ex0 = null;
        // Streams are opened in list order. This list is shared with the returned stream and
        // shrinks as members fail.
        List<OutputStream> outs = new ArrayList<>();
        for (CommonFile file : files) {
            try{
                outs.add(file.openOutputStream());
            }catch (Throwable ex){
                // With writeSuccessOnAll the streams opened so far are closed before the failure
                // propagates.
                if (writeSuccessOnAll) {
                    IOUtils.close(outs.toArray());
                    handleException(ex);
                }
                if(ex0 == null) {
                    ex0 = ex;
                }
            }
        }
        // Otherwise failing members are just left out, and the first failure is thrown only when
        // none opened. With no members and no failure, the wrapper is still returned and its first
        // call throws.
        if(outs.isEmpty()) {
            handleException(ex0);
        }
        // Sends every call to each remaining stream in turn.
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Once all streams have dropped out, every further call fails.
                if(outs.isEmpty()){
                    throw new IOException("all file is not available");
                }
                Throwable ex0 = null;
                for (Iterator<OutputStream> iterator = outs.iterator();iterator.hasNext();) {
                    OutputStream out = iterator.next();
                    try{
                        out.write(b);
                    }catch (Throwable ex){
                        // With writeSuccessOnAll the failure propagates mid-loop, so earlier
                        // streams already got the byte and later ones did not.
                        if (writeSuccessOnAll) {
                            handleException(ex);
                        }
                        // Otherwise the failing stream is removed and closed, and later calls go
                        // only to the rest. The last failure, not the first, is thrown once none
                        // are left.
                        ex0 = ex;
                        iterator.remove();
                        IOUtils.close(out);
                    }
                }
                if(outs.isEmpty()) {
                    handleException(ex0);
                }
            }

            @Override
            public void write(byte[] b) throws IOException {
                if(outs.isEmpty()){
                    throw new IOException("all file is not available");
                }
                Throwable ex0 = null;
                for (Iterator<OutputStream> iterator = outs.iterator();iterator.hasNext();) {
                    OutputStream out = iterator.next();
                    try{
                        out.write(b);
                    }catch (Throwable ex){
                        if (writeSuccessOnAll) {
                            handleException(ex);
                        }
                        ex0 = ex;
                        iterator.remove();
                        IOUtils.close(out);
                    }
                }
                if(outs.isEmpty()) {
                    handleException(ex0);
                }
            }

            @Override
            public void flush() throws IOException {
                if(outs.isEmpty()){
                    throw new IOException("all file is not available");
                }
                Throwable ex0 = null;
                for (Iterator<OutputStream> iterator = outs.iterator();iterator.hasNext();) {
                    OutputStream out = iterator.next();
                    try{
                        out.flush();
                    }catch (Throwable ex){
                        if (writeSuccessOnAll) {
                            handleException(ex);
                        }
                        ex0 = ex;
                        iterator.remove();
                        IOUtils.close(out);
                    }
                }
                if(outs.isEmpty()) {
                    handleException(ex0);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if(outs.isEmpty()){
                    throw new IOException("all file is not available");
                }
                Throwable ex0 = null;
                for (Iterator<OutputStream> iterator = outs.iterator();iterator.hasNext();) {
                    OutputStream out = iterator.next();
                    try{
                        out.write(b,off,len);
                    }catch (Throwable ex){
                        if (writeSuccessOnAll) {
                            handleException(ex);
                        }
                        ex0 = ex;
                        iterator.remove();
                        IOUtils.close(out);
                    }
                }
                if(outs.isEmpty()) {
                    handleException(ex0);
                }
            }

            @Override
            public void close() throws IOException {
                // Closes only the streams still in the list; the dropped ones were closed when
                // they failed.
                IOUtils.close(outs.toArray());
            }
        };
    }

    @Override
    public Inputable getInputable() throws IOException {
        // Same search as openInputStream: rotated synchronous members, then rotated async members,
        // and the first non-null result wins.
        Throwable ex0 = null;

        int n = files.size();
        for (int i = 0; i < n; i++) {
            CommonFile file = files.get((i + index) % n);
            try{
                Inputable inputable = file.getInputable();
                if (inputable == null) {
                    continue;
                }
                return inputable;
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        n = asyncFiles.size();
        for (int i = 0; i < n; i++) {
            CommonFile file = asyncFiles.get((i + index) % n);
            try{
                Inputable inputable = file.getInputable();
                if (inputable == null) {
                    continue;
                }
                return inputable;
            }catch (Throwable ex){
                if(ex0 == null){
                    ex0 = ex;
                }
            }
        }
        // Returns null when nothing was found and nothing failed.
        if(ex0 != null) {
            handleException(ex0);
        }
        return null;
    }

    @Override
    public InputFile getInputFile() throws IOException {
        // The content comes from the rotated search while the name comes from getName's list-order
        // search, so the two may come from different members.
        return new InputFile(getInputable(),getName());
    }

    @Override
    public void upload(Inputable inputable) throws IOException {
        if (readOnly) {
            CommonFileUtils.readOnly();
        }

        // cacheData is assigned exactly once in each branch so the async lambdas below can capture
        // it as effectively final.
        CacheData cacheData;
        // The input is buffered whenever it must be read more than once, by several synchronous
        // members or by any async member, and the cache then replaces it.
        if(files.size() > 1 || !asyncFiles.isEmpty()) {
            cacheData = new CacheData();
            inputable.writeTo(cacheData);
            cacheData.flushData();
            inputable = cacheData;
        }else{
            cacheData = null;
        }
        // A single synchronous member gets the original input, or the cache when async members
        // exist.
        if(files.size() == 1) {
            files.get(0).upload(inputable);
        }else{
            try{
                Throwable ex0 = null;
                boolean b = false;
                for (CommonFile file : files) {
                    try{
                        // Every synchronous member reads the same cached copy.
                        file.upload(cacheData);
                        b = true;
                    }catch (Throwable ex){
                        // With writeSuccessOnAll the first failure stops the loop, and members
                        // already uploaded keep their copy.
                        if (writeSuccessOnAll) {
                            handleException(ex);
                        }
                        if(ex0 == null) {
                            ex0 = ex;
                        }
                    }
                }
                if(!b) {
                    handleException(ex0);
                }
            }finally {
                // The cache is cleared here only when no async task will still read it.
                if (asyncFiles.isEmpty()) {
                    cacheData.clear();
                }
            }
        }
        // Async uploads run only after the synchronous ones returned normally, and they all read
        // the shared cache.
        if (!asyncFiles.isEmpty()) {
            for (CommonFile file : asyncFiles) {
                UnionCommonFileService.runAsync(()-> {
                    try{
                        file.upload(cacheData);
                    }catch (Throwable ex){
                        ExceptionUtils.logException("upload file fail,path:" + file.getName(),ex);
                    }
                });
            }
        }
    }

    @Override
    public void upload(byte[] bs) throws IOException {
        if (readOnly) {
            CommonFileUtils.readOnly();
        }
        // Wraps the bytes and delegates; the read-only check runs again in the delegate.
        upload(new Inputable.ByteInput(bs));
    }

    @Override
    public void upload(InputStream in) throws IOException {
        if (readOnly) {
            CommonFileUtils.readOnly();
        }
        // Wraps the stream and delegates; the delegate buffers it when more than one member must
        // read it.
        upload(new Inputable.StreamInput(in));
    }
}
