/*
 * Implements RecordFactory by refusing both record kinds. Each create method throws
 * NotSupportedException whatever name it is given, so no record can be obtained through this
 * factory. NotSupportedException is a ResourceException, which fits the declared throws.
 */
package com.lanvebex.enovffadapterbase.jca;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * The federation adapters' records are cciRecordImpl; mapped and indexed records are not supported.
 */
public class FFRecordFactory implements RecordFactory {

    public MappedRecord createMappedRecord(String recordName) throws ResourceException {
        throw new NotSupportedException("MappedRecord is not supported.");
    }

    public IndexedRecord createIndexedRecord(String recordName) throws ResourceException {
        throw new NotSupportedException("IndexedRecord is not supported.");
    }
}
