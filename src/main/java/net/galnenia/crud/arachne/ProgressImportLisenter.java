/*
 * Import listener that copies progress into the request's DataImportProgress. start records the
 * record count. afterImp records the index of the record just imported. When the count is
 * negative, both methods also track total and loaded size, so progress can be shown by size.
 * Nothing happens when the request has no progress info.
 */
package net.galnenia.crud.arachne;

import net.galnenia.arachne.RequestContext;
import net.galnenia.crud.importers.DataImporter;
import net.galnenia.crud.importers.DataRecord;
import net.galnenia.crud.importers.ImportListener;

public class ProgressImportLisenter implements ImportListener
{
	/**
	 * Holds no state of its own, since progress lives in the request context, so one shared
	 * instance serves all imports.
	 */
	private static final ProgressImportLisenter INSTANCE = new ProgressImportLisenter();
	
	public static ProgressImportLisenter getInstance()
	{
		return INSTANCE;
	}
	
	@Override
	public void start(DataImporter importer) throws Exception 
	{
		DataImportProgress progress  = getProgress();
		if(progress != null)
		{
			int count = importer.getCount();
			progress.setCount(count);
			
			if(count < 0)
			{
				progress.setTotalSize(importer.getTotalSize());
			}
		}
	}

	@Override
	public void beforeImp(DataRecord args, int i, DataImporter importer) throws Exception 
	{
		
	}

	@Override
	public void afterImp(DataRecord args, int i, DataImporter importer) throws Exception 
	{
		DataImportProgress progress  = getProgress();
		if(progress != null)
		{
			progress.setIndex(i);
			// A negative count set in start means the record count is unknown, so the loaded size
			// from the importer is recorded as well.
			if(progress.getCount() < 0)
			{
				progress.setLoadedSize(importer.getLoadedSize());
			}
		}
	}

	@Override
	public void finish(DataImporter importer) throws Exception 
	{
		
	}
	
	protected DataImportProgress getProgress() throws Exception
	{
		return RequestContext.getContext().getProgressInfo(DataImportProgress.class);
	}
}
