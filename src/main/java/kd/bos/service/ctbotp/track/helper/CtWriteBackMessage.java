/*
 * Queue payload for one write-back operation, chosen by whichever of the two setters ran last,
 * since each overwrites opName. The tracker operation stores its lists directly. The source-bill
 * operation serializes each entity to a string, because the entity array is transient. The reader
 * rebuilds the entities lazily from the entity number and selected fields.
 */
package kd.bos.service.ctbotp.track.helper;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.link.CtBillLk;

/**
 * 单借单溯源写回操作的消息对象。
 */
public class CtWriteBackMessage implements Serializable {

	private static final long serialVersionUID = -3636455932626238146L;
	
	private static final String OPNAME_SAVEBILLTRACKER = "billtracker";
	private static final String OPNAME_SAVESRCBILL = "srcbill";
	
	private String opName;
	private List<CtBillLk> saveBillTrackers;
	private List<Long> delBillTrackerIds;
	
	private String srcEntityNumber;
	private List<String> srcSelectFields;
	private String[] srcDataStrings;
	private transient DynamicObject[] srcDataEntities;
	
	/**
	 * Fields set by an earlier saveSrcBill call are not cleared; only opName decides which
	 * operation the consumer runs.
	 */
	public void saveBillTracker(List<CtBillLk> saveBillTrackers, List<Long> delBillTrackerIds) {
		this.opName = OPNAME_SAVEBILLTRACKER;
		this.saveBillTrackers = saveBillTrackers;
		this.delBillTrackerIds = delBillTrackerIds;
	}
	
	public void saveSrcBill(IDataEntityType subMainType, Object[] dataEntities, List<String> selectFields) {
		this.opName = OPNAME_SAVESRCBILL;
		this.srcEntityNumber = subMainType.getName();
		this.srcSelectFields = selectFields;
		// With null or empty entities, srcDataStrings stays null, getSrcDataEntities returns null,
		// and the consumer saves nothing.
		if (dataEntities != null && dataEntities.length > 0) {
			DataEntitySerializerOption option = new DataEntitySerializerOption();
			option.setIncludeDataEntityState(true);
			option.setIncludeComplexProperty(true);
			option.setIncludeCollectionProperty(true);
			// Type information is left out of the strings, so deserializing needs the entity type
			// rebuilt from the stored number and select fields.
			option.setIncludeType(false);
			this.srcDataStrings = new String[dataEntities.length];
			for (int i = 0; i < dataEntities.length; i++) {
				this.srcDataStrings[i] = DataEntitySerializer.serializerToString(dataEntities[i], option);
			}
		}
	}
	
	public boolean isSaveBillTracker() {
		return StringUtils.equals(this.opName, OPNAME_SAVEBILLTRACKER);
	}
	
	public boolean isSaveSrcBill() {
		return StringUtils.equals(this.opName, OPNAME_SAVESRCBILL);
	}

	public List<CtBillLk> getSaveBillTrackers() {
		return saveBillTrackers;
	}

	public List<Long> getDelBillTrackerIds() {
		return delBillTrackerIds;
	}
	
	public DynamicObject[] getSrcDataEntities() {
		// Deserializes once and caches the result in the transient field. After the message itself
		// is deserialized that field is null again, so the rebuild happens on first access.
		if (this.srcDataEntities == null && this.srcDataStrings != null) {
			// The sub-type limited to the selected fields must be a MainEntityType, or the cast
			// fails.
			MainEntityType subMainType = (MainEntityType) EntityMetadataCache.getSubDataEntityType(this.srcEntityNumber, this.srcSelectFields);
			this.srcDataEntities = new DynamicObject[this.srcDataStrings.length];
			for (int i = 0; i < this.srcDataStrings.length; i++) {
				this.srcDataEntities[i] = (DynamicObject) DataEntitySerializer.deSerializerFromString(this.srcDataStrings[i], subMainType);
			}
		}
		return this.srcDataEntities;
	}
}
