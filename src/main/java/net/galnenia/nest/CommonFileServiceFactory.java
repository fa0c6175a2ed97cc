/*
 * Builds a file service from configured groups of storage items. Each Item either names a service
 * path with arguments and an optional weight or holds a ready-made service, and a Group holds
 * synchronous and asynchronous items plus an optional condition. newInstance resolves paths
 * through CommonFileManager with the readOnly flag, and usually wraps all groups in a
 * UnionCommonFileService that is given readOnly and writeSuccessOnAll, adds each group with its
 * condition, and then calls init(). The bean is a singleton whose reported instance type is
 * Object.
 */
package net.galnenia.nest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.file.CommonFileCondition;
import net.galnenia.commons.file.CommonFileManager;
import net.galnenia.commons.file.CommonFileService;
import net.galnenia.commons.file.CommonFileServiceItem;
import net.galnenia.commons.file.UnionCommonFileService;

/**
 * 通用文件服务工厂类
 */
public class CommonFileServiceFactory implements BeanFactory {
    /**
     * 文件存储项
     */
    public static class Item {
        /**
         * Path passed to CommonFileManager; ignored when service is already set.
         */
        private String path;
        private Map<String, Object> args;
        private CommonFileService service;
        /**
         * Stays 0 unless the weighted constructor is used; it is passed on in
         * CommonFileServiceItem only for synchronous items.
         */
        private float weight;

        /**
         * 构造元素
         *
         * @param path 存储服务的路径
         * @param args 创建服务时的参数
         */
        public Item(String path, Map<String, Object> args) {
            this.path = path;
            this.args = args;
        }
        /**
         * 构造元素
         *
         * @param path 存储服务的路径
         * @param args 创建服务时的参数
         * @param weight 权重
         */
        public Item(String path, Map<String, Object> args,float weight) {
            this.path = path;
            this.args = args;
            this.weight = weight;
        }
        /**
         * 构造元素
         *
         * @param service 已创建好的存储服务
         */
        public Item(CommonFileService service) {
            this.service = service;
        }
    }

    /**
     * 文件存储组
     */
    public static class Group {
        List<Item> items = new ArrayList<>();
        /**
         * Asynchronous items: their weight is not used, and an exception from one is ignored
         * whenever the group produced at least one synchronous service.
         */
        List<Item> asyncItems = new ArrayList<>();
        /**
         * Null means unconditional; a non-null condition also rules out the single-service
         * shortcut in newInstance.
         */
        CommonFileCondition condition;

        public Group(CommonFileCondition condition) {
            this.condition = condition;
        }
        /**
         * 添加存储项
         * @param path 存储服务的路径
         * @param args 创建服务时的参数
         */
        public void addItem(String path, Map<String, Object> args){
            items.add(new Item(path,args));
        }
        /**
         * 添加存储项
         * @param path 存储服务的路径
         * @param args 创建服务时的参数
         * @param weight 权重
         */
        public void addItem(String path, Map<String, Object> args, float weight){
            items.add(new Item(path,args,weight));
        }
        /**
         * 添加异步存储项
         * @param path 存储服务的路径
         * @param args 创建服务时的参数
         */
        public void addAsyncItem(String path, Map<String, Object> args){
            asyncItems.add(new Item(path,args));
        }

        /**
         * 添加存储项
         * @param service 已创建好的存储服务
         */
        public void addService(CommonFileService service){
            items.add(new Item(service));
        }
        /**
         * 添加异步存储项
         * @param service 已创建好的存储服务
         */
        public void addAsyncService(CommonFileService service){
            asyncItems.add(new Item(service));
        }
    }

    private List<Group> groups = new ArrayList<>();
    private boolean readOnly;
    /**
     * Handed to UnionCommonFileService; defaults to true.
     */
    private boolean writeSuccessOnAll = true;

    /**
     * 添加通用文件存储组
     *
     * @param group 存储组
     */
    public void addGroup(Group group) {
        groups.add(group);
    }

    /**
     * 获取所有存储组
     */
    public List<Group> getGroups() {
        return groups;
    }

    /**
     * 是否只读服务
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * 设置是否只读服务
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * 写成功是否需要所有服务都成功(默认true)
     */
    public boolean isWriteSuccessOnAll() {
        return writeSuccessOnAll;
    }

    /**
     * 设置写成功是否需要所有服务都成功
     */
    public void setWriteSuccessOnAll(boolean writeSuccessOnAll) {
        this.writeSuccessOnAll = writeSuccessOnAll;
    }

    @Override
    public Object newInstance(Type type, BeanContainer beanContainer, String name) throws Exception {
        int size = groups.size();
        // With no groups there is nothing to build, and the result is null.
        if (size == 0) return null;

        // Shortcut: one group with no condition and exactly one item returns that service
        // directly, without a union wrapper; a service-only item goes through the union wrapper,
        // which keeps readOnly.
        if (size == 1) {
            Group group = groups.get(0);
            if (group.condition == null) {
                List<Item> items = group.items;
                int size1 = items.size();

                // A single unconditional group with no synchronous items returns null even when it
                // has asynchronous items.
                if (size1 == 0) return null;
                else if (size1 == 1) {
                    Item item = items.get(0);
                    // For example, one group with no condition and one item for a path yields the
                    // bare CommonFileManager service; writeSuccessOnAll and any asynchronous items
                    // of that group are then not used.
                    if (item.service == null)
                        return CommonFileManager.getCommonFileService(item.path, readOnly, item.args);
                }
            }
        }

        UnionCommonFileService unionCommonFileService = new UnionCommonFileService(readOnly, writeSuccessOnAll);
        for (Group group : groups) {
            // Holds only the first exception raised by either loop of this group.
            Exception ex0 = null;
            List<Item> items = group.items;
            List<Item> asyncItems = group.asyncItems;
            List<CommonFileServiceItem> services = new ArrayList<>();
            List<CommonFileService> asyncServices = new ArrayList<>();

            for (Item item : items) {
                try {
                    CommonFileService service = item.service;
                    if(service == null)
                        service = CommonFileManager.getCommonFileService(item.path, readOnly, item.args);

                    // A null result from CommonFileManager is skipped rather than treated as a
                    // failure.
                    if (service != null) {
                        services.add(new CommonFileServiceItem(service, item.weight));
                    }
                } catch (Exception ex) {
                    if(ex0 == null)
                        ex0 = ex;
                }
            }

            for (Item item : asyncItems) {
                try {
                    CommonFileService service = item.service;
                    if(service == null)
                        service = CommonFileManager.getCommonFileService(item.path, readOnly, item.args);

                    if (service != null) {
                        asyncServices.add(service);
                    }
                } catch (Exception ex) {
                    if(ex0 == null)
                        ex0 = ex;
                }
            }

            // The group fails only when it produced no synchronous service and some item threw.
            // For example, two synchronous items where one throws and one succeeds still give a
            // group with one service, and a group without failures or services is still added
            // empty.
            if (services.isEmpty() && ex0 != null)
                throw ex0;

            unionCommonFileService.addGroup(group.condition, services, asyncServices);
        }
        // Called once, after every group has been added.
        unionCommonFileService.init();

        return unionCommonFileService;
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        return Object.class;
    }

    @Override
    public String getScope() {
        return "singleton";
    }
}
