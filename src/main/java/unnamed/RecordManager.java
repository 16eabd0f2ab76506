/*
 * Saves and loads rows of ints in a MIDP record store, packing each int into five base-128 bytes.
 * One store is held at a time: each public method first calls openStore, which returns the cached
 * store when the name matches case-insensitively and otherwise closes it and opens or creates the
 * named one. Record ids are 1-based; saveAll writes element n to id n+1, the ids loadAllRecords
 * reads back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

//管理游戏纪录
public final class RecordManager { 
	private RecordStore store;
    private String storeName = "";
    /**
     * Each int takes recordLength base-128 digits; 128^5 exceeds the int range, so every int value
     * fits.
     */
    private int radix = 128;
    private int recordLength = 5;

    RecordManager()
    {
    }

    private RecordStore openStore(String storeName)
    {
        if(storeName.equalsIgnoreCase(this.storeName)) 
			return store;
        
		// After a failed open, store and name stay cleared, so the next call tries to open again.
		closeStore();
        RecordStore recordstore = null;        
		try
		{
            recordstore = RecordStore.openRecordStore(storeName, true);
            this.storeName = storeName;
        }
        catch(RecordStoreFullException e){
			e.printStackTrace();
		}
        catch(RecordStoreNotFoundException e){
			e.printStackTrace();
		}
        catch(RecordStoreException e){
			e.printStackTrace();
		}
        return recordstore;
    }

    public final void closeStore()
    {
        if(store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch(RecordStoreNotOpenException recordstorenotopenexception)
            {
                recordstorenotopenexception.printStackTrace();
            }
            catch(RecordStoreException recordstoreexception)
            {
                recordstoreexception.printStackTrace();
            }
            store = null;
            storeName = "";
        }
    }

    /**
     * Returns false both for an empty store and for one that cannot be opened.
     */
    public final boolean hasRecords(String storeName)
	{
		store = openStore(storeName);
		if(store == null)
		    return false;
		boolean hasRecords = true;
		try
   		{
			if(store.getNumRecords() <= 0)
				hasRecords = false;
			return hasRecords;
		}
		catch(RecordStoreNotOpenException recordstorenotopenexception)
		{
			recordstorenotopenexception.printStackTrace();
        }
        return false;
    }

    public final int countRecords(String storeName)
	{
		store = openStore(storeName);
		int numRecords = 0;
		if(store == null)
		    return numRecords;
		try
		{
			// getSize is the store's size in bytes; a store reporting none is counted as zero
			// records.
			if(store.getSize() <= 0)
			   return numRecords;
		    numRecords = store.getNumRecords();
		}
        catch(RecordStoreNotOpenException recordstorenotopenexception)
		{
			recordstorenotopenexception.printStackTrace();
		}
		return numRecords;
    }

    private int decodeValue(byte buf[], int offset)
    {
        int decodedVal = 0;
        for(int posVal = 1, i = 0; i < recordLength; i++)
        {
            // Digits are little-endian: 300 was saved as 44, 2, 0, 0, 0 and decodes to 44 + 2*128.
            decodedVal += buf[offset + i] * posVal;
            posVal *= radix;
        }

        return decodedVal;
    }

    public final void saveRecord(String storeName, int recCount, int record[])
	{
		store = openStore(storeName);
		if(store == null)
		    return;
		    
		try
		{
			byte[] allRecords = new byte[record.length * recordLength];
			for(int i=0; i<record.length; ++i)
			{
				int digit = record[i];
				byte recordBits[] = new byte[recordLength];
				for( int k = 0; k < recordBits.length; ++k)
				{
					// 300 % 128 = 44 and 300 / 128 = 2, giving digits 44, 2, 0, 0, 0; a negative
					// value yields non-positive digits that decodeValue sums back.
					recordBits[k] = (byte) (digit % radix);					
					digit /= radix;
				}
				for(int j = 0; j < recordBits.length; j++)
				{
					allRecords[i * recordLength + j ] = recordBits[j];	
				}
			}
			// Existing ids are overwritten; otherwise addRecord takes the store's next id, which
			// matches recCount when rows are saved in order from 1, as saveAll does, into a store
			// with no deleted records.
			if(store.getNumRecords() >= recCount)
				store.setRecord(recCount, allRecords, 0, allRecords.length);
			else
				store.addRecord(allRecords, 0, allRecords.length);
	    }
		catch(Exception exception)
		{
	 		exception.printStackTrace();
		}
    }

    public final void saveAll(String storeName, Vector savedVector)
	{
		store = openStore(storeName);
		if(store == null)
		    return;
		
	   	// Each element must be an int[]; its position plus one becomes its record id.
	   	for (int count = 0; count < savedVector.size(); count++)		   
 			saveRecord(storeName, count+1, (int[])savedVector.elementAt(count));
	}

    public final int[] loadRecord(String storeName, int recCount, int index)
	{
		store = openStore(storeName);
		// Reads only the first two packed ints; the result stays all zeros when the store is
		// unavailable, and a failed read keeps the values decoded before it.
		int numOfRecords = 2;
		int recordFetched[] = new int[numOfRecords];
		try
		{
			if(store != null)
			{
				for(int num = 0;num < recordFetched.length; num++)
					recordFetched[num] = decodeValue(store.getRecord(recCount), num * recordLength);
			}
        }
        catch(Exception exception)
		{
			exception.printStackTrace();
        }
        return recordFetched;
    }

    public final int[][] loadAllRecords(String storeName, int index)
	{
		store = openStore(storeName);
		int recordFetched[][] = null;
		if(store == null)
		    return recordFetched;
		    
		try
		{
        	// Assumes ids run from 1 to the record count; a failed read leaves the array partly
        	// filled.
        	int i = store.getNumRecords();
            System.out.println("rs的大小是:" + i);
			recordFetched = new int[i][2];
			for(int j = 0; j < recordFetched.length; j++)
                for(int cou = 0; cou < recordFetched[j].length; cou++)
 					recordFetched[j][cou] = decodeValue(store.getRecord(j+1), cou * recordLength);
		}
		catch(Exception exception)
		{	
 		  	exception.printStackTrace();
		}
		return recordFetched;
    }
}
