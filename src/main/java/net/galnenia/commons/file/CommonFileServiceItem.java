package net.galnenia.commons.file;

/**
 * A file service of a union group with its read weight: the higher the weight, the more often
 * reads start at this service.
 */
public class CommonFileServiceItem {
    private CommonFileService service;
    /**
     * A weight of zero or less gives the service no share of reads.
     */
    private float weight;

    public CommonFileServiceItem(CommonFileService service, float weight) {
        this.service = service;
        this.weight = weight;
    }

    public CommonFileService getService() {
        return service;
    }

    public float getWeight() {
        return weight;
    }
}
