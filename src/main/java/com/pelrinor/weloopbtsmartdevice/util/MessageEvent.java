/*
 * Bundles the payload classes that carry device, sync, measurement, motion and UI state between
 * parts of the app, next to a legacy pairing of a string key and an untyped object. Nearly every
 * nested class only stores constructor arguments, so a receiver reads a typed field instead of
 * casting the legacy object. A few classes derive values when built: DeviceFirmwareInfo turns
 * packed integers into version text and parses text back to a code, DeviceConnectivity reads a
 * wrapped BLE device with null checks, AlgorithmVersion.Sleep and DateChanged format their inputs,
 * and DeviceReconnect picks a default delay. The outer and nested classes share no state, and no
 * call order is needed beyond building an object before reading it.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.net.NetworkInfo;

import com.amap.api.location.AMapLocation;
import com.obvelio.fundo.bean.PhoneCard;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.dialog.ProtectionVendorEntity;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.preview.CarouselEntity;
import com.bravonor.lpa.model.ProfileInfo;
import com.pelrinor.weloopbtsmartdevice.data.WatchInfoData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The outer class is itself a payload: a string key from MSG_CONSTANTS plus an optional object
 * whose type depends on that key, so readers must know the key to cast the object.
 */
public class MessageEvent {
	/**
	 * The key receivers compare against; it is mutable through setMessage, so an instance can be
	 * relabelled after it is built.
	 */
	@Deprecated
	private String message;

	/**
	 * Holds any value; it stays null when the one-argument constructor is used.
	 */
	@Deprecated
	private Object object;

	@Deprecated
	public MessageEvent(String message, Object object) {
		this.message = message;
		this.object = object;
	}

	/**
	 * Leaves object null, so receivers of keys built this way must not read getObject without a
	 * null check.
	 */
	@Deprecated
	public MessageEvent(String message) {
		this.message = message;
	}

	@Deprecated
	public String getMessage() {
		return message;
	}

	@Deprecated
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Returns a plain Object; the caller casts it to whatever type was stored for the matching
	 * key, and a wrong cast fails at runtime.
	 */
	@Deprecated
	public Object getObject() {
		return object;
	}

	@Deprecated
	public void setObject(Object object) {
		this.object = object;
	}

	/**
	 * Key strings for the legacy message field; the string values, not the constant names, are
	 * what two sides must agree on, so renaming a value breaks any receiver comparing against the
	 * old text.
	 */
	public static class MSG_CONSTANTS {
		@Deprecated
		public static final String FIRMWARE_VERSION  = "firmeware_version";
		public static final String UNBOUND  = "unBond";
		public static final String DEVICE_POWER = "device_power";
		@Deprecated
		public static final String SYNC_DATA_START = "SYNC_DATA_START";
		@Deprecated
		public static final String SYNC_DATA_END = "SYNC_DATA_END";

		public static final String REFRESH_TIME_UI = "REFRESH_TIME_UI";

		public static final String CLOSE_GPS_INTERCONNECT = "CLOSE_GPS_INTERCONNECT";
	}

	//刷新View
	public static class RefreshView{
		private String name;
		/**
		 * Carries only a name; the receiver decides which view to refresh from it.
		 */
		public RefreshView(String name){
			this.name = name;
		}
		public String getName(){
			return name;
		}
	}

	@Deprecated
	public static class CustomClockDial {
		@Deprecated
		public static class GetInfoDone {
			public final boolean success;

			public GetInfoDone(boolean success) {
				this.success = success;
			}
		}

		@Deprecated
		public static class GetInfoResponse {
			/**
			 * Each part can be null until its own response arrives; success reports the overall
			 * outcome separately from these parts.
			 */
			public GetStatusResponse status;
			public GetListResponse list;
			public GetDialCompatResponse dialCompat;
			public GetBackgroundCompatResponse backgroundCompat;
			public boolean success;

			/**
			 * Builds a new instance instead of calling Object.clone, so no Cloneable is needed; it
			 * is shallow, so the copy and the original share the same response objects, including
			 * the arrays inside GetListResponse.
			 */
			public GetInfoResponse clone(){
				GetInfoResponse that = new GetInfoResponse();
				that.status = this.status;
				that.list = this.list;
				that.dialCompat = this.dialCompat;
				that.backgroundCompat = this.backgroundCompat;
				that.success = this.success;
				return that;
			}
		}

		@Deprecated
		public static class DeleteDialResponse {
			/**
			 * Result code from the device, stored unchanged; the same holds for the other int
			 * result classes below.
			 */
			public final int result;

			public DeleteDialResponse(int result) {
				this.result = result;
			}
		}
		@Deprecated
		public static class SwitchDialResponse {
			public final int result;

			public SwitchDialResponse(int result) {
				this.result = result;
			}
		}
		@Deprecated
		public static class RequireSetBackgroundResponse {
			public final int result;

			public RequireSetBackgroundResponse(int result) {
				this.result = result;
			}
		}
		@Deprecated
		public static class RequirePushDialResponse {
			public final int result;

			public RequirePushDialResponse(int result) {
				this.result = result;
			}
		}
		@Deprecated
		public static class DelBackgroundResponse {
			public final int result;

			public DelBackgroundResponse(int result) {
				this.result = result;
			}
		}
		@Deprecated
		public static class GetDeviceFeaturesResponse {
			public final String rawString;

			public GetDeviceFeaturesResponse(String rawString) {
				this.rawString = rawString;
			}
		}
		@Deprecated
		public static class GetStatusResponse {
			public final boolean supportCustom;
			public final boolean supportSwitchDial;
			public final boolean supportChangeBackground;
			public final long currentDialId;

			public GetStatusResponse(boolean supportCustom, boolean supportSwitchDial, boolean supportChangeBackground, long currentDialId) {
				this.supportCustom = supportCustom;
				this.supportSwitchDial = supportSwitchDial;
				this.supportChangeBackground = supportChangeBackground;
				this.currentDialId = currentDialId;
			}
		}
		@Deprecated
		public static class GetListResponse {
			/**
			 * Both arrays are stored by reference, so changes a caller makes to its arrays after
			 * construction show through this object.
			 */
			public final int[] presetDialIdArr;
			public final int[] customDialIdArr;

			public GetListResponse(int[] presetDialIdArr, int[] customDialIdArr) {
				this.presetDialIdArr = presetDialIdArr;
				this.customDialIdArr = customDialIdArr;
			}
		}
		@Deprecated
		public static class GetDialCompatResponse {
			/**
			 * Compatibility figures stored as given; lcdW and lcdH are a width and height pair,
			 * and freeSpace is a long so a large count does not overflow int.
			 */
			public final int magic;
			public final int supportVersion;
			public final int lcdW;
			public final int lcdH;
			public final int colorMode;
			public final long freeSpace;

			public GetDialCompatResponse(int magic, int supportVersion, int lcdW, int lcdH, int colorMode, long freeSpace) {
				this.magic = magic;
				this.supportVersion = supportVersion;
				this.lcdW = lcdW;
				this.lcdH = lcdH;
				this.colorMode = colorMode;
				this.freeSpace = freeSpace;
			}
		}
		@Deprecated
		public static class GetBackgroundCompatResponse {
			public final int supportVersion;
			public final int lcdW;
			public final int lcdH;
			public final int colorMode;
			public final long maxSize;

			public GetBackgroundCompatResponse(int supportVersion, int lcdW, int lcdH, int colorMode, long maxSize) {
				this.supportVersion = supportVersion;
				this.lcdW = lcdW;
				this.lcdH = lcdH;
				this.colorMode = colorMode;
				this.maxSize = maxSize;
			}
		}
	}

	public static class DownloadAgpsFileMessageEvent {
		/**
		 * Package-private and not final, so code in this package can change it, while other code
		 * only reads it through isSuccess.
		 */
		boolean success;

		public DownloadAgpsFileMessageEvent(boolean success) {
			this.success = success;
		}

		public boolean isSuccess() {
			return success;
		}
	}

	public static class WriteFlashStartResponseMessageEvent {
		/**
		 * Same access pattern as the class above: fields are package-private, reachable elsewhere
		 * only through the getters.
		 */
		byte type;
		int version;
		boolean success;

		public byte getType() {
			return type;
		}

		public int getVersion() {
			return version;
		}

		public boolean isSuccess() {
			return success;
		}

		public WriteFlashStartResponseMessageEvent(byte type, int version, boolean success) {
			this.type = type;
			this.version = version;
			this.success = success;
		}
	}

	public static class WatchInfo{
		/**
		 * Pairs a platform code with the data record for it; neither is checked, so watchInfoData
		 * may be null.
		 */
		public final int platformCode;
		public final WatchInfoData watchInfoData;
		public WatchInfo(int platformCode, WatchInfoData watchInfoData){
			this.platformCode = platformCode;
			this.watchInfoData = watchInfoData;
		}
	}
	public static class StepDataEvent {
		/**
		 * Public and not final, so a receiver can change the count in place.
		 */
		public int stepNumber;

		public StepDataEvent(int stepNumber) {
			this.stepNumber = stepNumber;
		}
	}
	/**
	 * Carries no data; its type alone is the signal.
	 */
	public static class StartLinkDeviceActivity{}
	public static class DataSync{
		public static class DoSync{
			/**
			 * Defaults to false when built with no argument.
			 */
			public final boolean isManual;
			public DoSync(){
				this(false);
			}
			public DoSync(boolean isManual){
				this.isManual = isManual;
			}
		}
		public static class SyncStatus{
			public final Date date;
			public final int progressMax;
			public final int progress;
			/**
			 * Stamps the status with the current time at construction.
			 */
			public SyncStatus(int progressMax, int progress){
				this(progressMax, progress, new Date());
			}
			public SyncStatus(int progressMax, int progress, Date date){
				this.date = date;
				this.progressMax = progressMax;
				this.progress = progress;
			}
			/**
			 * True whenever progress differs from progressMax, so (10, 3) gives true while (10,
			 * 10) and (0, 0) give false; a progress above the maximum also counts as syncing.
			 */
			public boolean inSyncing(){
				return progress != progressMax;
			}
		}
		public static class SyncTask{
			public final String mac;
			public final int dataCategory;
			public final Date syncTime;

			public SyncTask(String mac, int dataCategory, Date syncTime) {
				this.mac = mac;
				this.dataCategory = dataCategory;
				this.syncTime = syncTime;
			}
		}
	}
	public static class PedometerData{
		public final int steps;
		public final float consume;
		public final float distance;
		public final Date date;
		public PedometerData(int steps, float consume, float distance, Date date){
			this.steps = steps;
			this.consume = consume;
			this.distance = distance;
			this.date = date;
		}
	}
	public static class MtkPedometerData{
		public boolean isDayStep;
		public MtkPedometerData(boolean isDayStep) {
			this.isDayStep = isDayStep;
		}
	}
	public static class TodayStepHistorySynced{
	}
	public static class SyncSportsStatus{
		public final boolean syncing;
		public final Date date;
		/**
		 * Stamps the current time, like SyncStatus.
		 */
		public SyncSportsStatus(boolean syncing){
			this(syncing, new Date());
		}
		public SyncSportsStatus(boolean syncing, Date date){
			this.date = date;
			this.syncing = syncing;
		}
	}
	public static class SportsDataUpdated{}

	public static class BodyTemperature{
		public static class OnSyncHistory{
			/**
			 * Two lists kept side by side; the constructor does not check that they hold the same
			 * number of items or line up.
			 */
			public final List<com.obvelio.fundo.bean.BodyTemperature> temperatures;
			public final List<com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature> entitis;
			public OnSyncHistory(List<com.obvelio.fundo.bean.BodyTemperature> temperatures, List<com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature> entitis){
				this.temperatures = temperatures;
				this.entitis = entitis;
			}
		}
		public static class OnSyncHistoryDone{
			/**
			 * Count of records from a history sync, stored unchanged.
			 */
			public final int count;
			public OnSyncHistoryDone(int count){
				this.count = count;
			}
		}
		public static class OnInstantMeasure{
			/**
			 * A single reading plus its matching stored entity, mirroring the two history lists
			 * above.
			 */
			public final com.obvelio.fundo.bean.BodyTemperature temperature;
			public final com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature entity;
			public OnInstantMeasure(com.obvelio.fundo.bean.BodyTemperature temperature, com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature entity){
				this.temperature = temperature;
				this.entity = entity;
			}
		}
		public static class MonitoringConf{

		}
	}
	public static class Stress{
		/**
		 * Wraps one stored stress entity; the fully qualified name keeps it apart from this
		 * enclosing class of the same simple name.
		 */
		public final com.pelrinor.weloopbtsmartdevice.data.greendao.Stress stressEntity;
		public Stress(com.pelrinor.weloopbtsmartdevice.data.greendao.Stress stressEntity){
			this.stressEntity = stressEntity;
		}
	}
	public static class SyncConstants{
		public static class Start{
			/**
			 * List of phone contacts stored by reference.
			 */
			public final List<PhoneCard> contacts;
			public Start(List<PhoneCard> contacts){
				this.contacts = contacts;
			}
		}
		public static class Response{

		}
	}
	public static class ShowMap{}
	public static class AMapLocationChanged{
		/**
		 * Public and mutable; the location object is stored as given.
		 */
		public AMapLocation aMapLocation;
		public AMapLocationChanged(AMapLocation aMapLocation){
			this.aMapLocation = aMapLocation;
		}
	}
	public static class ProtectionVendorEvent{
		/**
		 * Stored by reference and may be replaced by a receiver, since it is not final.
		 */
		public List<ProtectionVendorEntity> datas;

		public ProtectionVendorEvent(List<ProtectionVendorEntity> datas) {
			this.datas = datas;
		}
	}
	public static class ProtectionCarouselEvent{
		public CarouselEntity carouselEntity;

		public ProtectionCarouselEvent(CarouselEntity carouselEntity) {
			this.carouselEntity = carouselEntity;
		}
	}
	public static class Ecg {
		public static class Instant {
			public static class Measure {
				/**
				 * Status code stored unchanged.
				 */
				public final int status;
				public Measure(int status) {
					this.status = status;
				}
			}

			public static class Content {
				/**
				 * Boxed Integer, so heart can be null when a packet carries lead data without a
				 * heart value.
				 */
				public final Integer heart;
				public final int[] leadData;
				public Content(Integer heart, int[] leadData) {
					this.heart = heart;
					this.leadData = leadData;
				}
			}
		}

		public static class InstantExamin {
			public static class Start {
				public final Date time;
				public final int speed;
				public final int gain;
				public final int samplingRate;
				public final int dimension;

				/**
				 * Fills in speed 25, gain 10, samplingRate 35 and dimension 350, the same defaults
				 * as the short Content constructor; changing one without the other makes start and
				 * content disagree.
				 */
				public Start(Date time) {
					this(time, 25, 10, 35, 350);
				}

				public Start(Date time, int speed, int gain, int samplingRate, int dimension) {
					this.time = time;
					this.speed = speed;
					this.gain = gain;
					this.samplingRate = samplingRate;
					this.dimension = dimension;
				}
			}

			public static class Content {
				public final Date time;
				public final int heart;
				public final int[] leadData;
				public final com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg ecg;
				public final int speed;
				public final int gain;
				public final int samplingRate;
				public final int dimension;

				public Content(Date time, int heart, int[] leadData, com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg ecg) {
					// Uses the same four defaults as the short Start constructor, so a start and
					// its content agree when both use the short forms.
					this(time, heart, leadData, ecg, 25, 10, 35, 350);
				}

				public Content(Date time, int heart, int[] leadData, com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg ecg, int speed, int gain, int samplingRate, int dimension) {
					this.time = time;
					this.heart = heart;
					this.leadData = leadData;
					this.ecg = ecg;
					this.speed = speed;
					this.gain = gain;
					this.samplingRate = samplingRate;
					this.dimension = dimension;
				}
			}

			public static class Finish {
				public final Date time;
				/**
				 * Error code stored unchanged next to the stored ECG record.
				 */
				public final int errCode;
				public final com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg ecg;

				public Finish(Date time, int errCode, com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg ecg) {
					this.time = time;
					this.errCode = errCode;
					this.ecg = ecg;
				}
			}
		}

		public static class LeadDataPoint {
			/**
			 * A single lead sample value.
			 */
			public final int point;

			public LeadDataPoint(int point) {
				this.point = point;
			}
		}
		public static class SyncMeasureHistory{
			/**
			 * The stages are ordered START, FIRST, ONE_COMPLETE, ALL_COMPLETE; ordinal comparisons
			 * depend on that order.
			 */
			public enum Stage{
				START, FIRST, ONE_COMPLETE, ALL_COMPLETE
			}
			public final Stage stage;
			public SyncMeasureHistory(Stage stage) {
				this.stage = stage;
			}
		}
	}
	public static class FlashData{
		public static class StartWriteResponse {
			/**
			 * Sequence number that ties this response to the request that carried the same value.
			 */
			public final int seq;
			public final int dataCategory;
			public final int ver;
			public final boolean success;

			public final long offset;//写入字库时，返回新的flash偏移地址
			public final int compressMode;//压缩方式：0-不压缩, 1-AP压缩, 2-FlashCompressed的压缩
			public final int compressBlockSize;// 压缩用的分包大小，0-不压缩时，表示不使用该字段

			public StartWriteResponse(int seq, int dataCategory, int ver, boolean success,
									  long offset, int compressMode, int compressBlockSize) {
				this.seq = seq;
				this.dataCategory = dataCategory;
				this.ver = ver;
				this.success = success;

				this.offset = offset;
				this.compressMode = compressMode;
				this.compressBlockSize = compressBlockSize;
			}
		}
		public static class WriteResponse {
			public final int seq;
			/**
			 * Progress of a packet transfer, currentPkt of totalPkt, together with whether that
			 * packet succeeded.
			 */
			public final int totalPkt;
			public final int currentPkt;
			public final boolean success;

			public WriteResponse(int seq, int totalPkt, int currentPkt, boolean success) {
				this.seq = seq;
				this.totalPkt = totalPkt;
				this.currentPkt = currentPkt;
				this.success = success;
			}
		}
		public static class GetVersionResponse {
			/**
			 * Version reply for one data category, matched by seq.
			 */
			public final int seq;
			public final int dataCategory;
			public final int ver;

			public GetVersionResponse(int seq, int dataCategory, int ver) {
				this.seq = seq;
				this.dataCategory = dataCategory;
				this.ver = ver;
			}
		}
	}

	public static class DeviceConnectivity{
		/**
		 * Maps the four BluetoothProfile connection states to their names for logs; any other
		 * value, including a status code passed by mistake, yields STATE_unknown.
		 */
		public static String stateToString(int state){
			switch (state){
				case BluetoothProfile.STATE_CONNECTED:{
					return "STATE_CONNECTED";
				}
				case BluetoothProfile.STATE_DISCONNECTING:{
					return "STATE_DISCONNECTING";
				}
				case BluetoothProfile.STATE_DISCONNECTED:{
					return "STATE_DISCONNECTED";
				}
				case BluetoothProfile.STATE_CONNECTING:{
					return "STATE_CONNECTING";
				}
				default:{
					return "STATE_unknown";
				}
			}
		}
		/**
		 * Taken when the object is built, so it records when the event was made rather than when
		 * it is read.
		 */
		public final Date time = new Date();
		/**
		 * status and state are separate ints; stateString formats only state.
		 */
		public final boolean bounded;
		public final BluetoothLeDevice leDevice;
		public final int status;
		public final int state;

		/**
		 * The only non-final field, so it can be set after construction and is null until then.
		 */
		public BluetoothLeDevice unfinishedDfuModeLeDevice;

		public DeviceConnectivity(boolean bounded, BluetoothLeDevice leDevice, int status, int state){
			this.bounded = bounded;
			this.leDevice = leDevice;
			this.status = status;
			this.state = state;
		}
		/**
		 * These accessors return null when leDevice is null instead of throwing.
		 */
		public BluetoothDevice getDevice(){
			return (leDevice == null)? null : leDevice.getDevice();
		}
		public String getName(){
			return (leDevice == null)? null : leDevice.getName();
		}
		/**
		 * Same as getName but gives an empty string instead of null, for places that cannot take
		 * null.
		 */
		public String getName2(){
			String name = getName();
			return (name != null)? name : "";
		}
		public String getAddress(){
			return (leDevice == null)? null : leDevice.getAddress();
		}

		/**
		 * Returns 0 when there is no wrapped device.
		 */
		public int getDeviceType() {
			return (leDevice == null)? 0 : leDevice.getDeviceType();
		}

		/**
		 * Reports BOND_NONE when there is no wrapped device; otherwise it asks the platform device
		 * for its bond state.
		 */
		public int getBondState(){
			return (leDevice == null)? BluetoothDevice.BOND_NONE : leDevice.getDevice().getBondState();
		}
		/**
		 * False when there is no wrapped device.
		 */
		public boolean isDfuMode(){
			return (leDevice != null) && leDevice.isDfuMode();
		}
		public String stateString(){
			return stateToString(state);
		}

	}

	/**
	 * Whether to reconnect and after how long; the constants below give a range for the delay.
	 */
	public static class DeviceReconnect {
		public final boolean reconnect;
		public final long delayMillis;

		/**
		 * With true the delay is DELAY_MILLIS_MIN, 1000 ms; with false it is 0.
		 */
		public DeviceReconnect(boolean reconnect){
			this(reconnect, reconnect? DELAY_MILLIS_MIN : 0L);
		}
		/**
		 * Giving only a delay always means reconnect is true.
		 */
		public DeviceReconnect(long delayMillis){
			this(true, delayMillis);
		}
		/**
		 * Stores both values unchecked, so a delay outside the MIN to MAX range is kept as given.
		 */
		public DeviceReconnect(boolean reconnect, long delayMillis){
			this.reconnect = reconnect;
			this.delayMillis = delayMillis;
		}
		public static final long DELAY_MILLIS_MIN = 1000L;// 1s
		public static final long DELAY_MILLIS_DEF = 3000L;// 3s
		public static final long DELAY_MILLIS_MAX = 3L * 60L * 1000L;// 3m
		public static final long DELAY_MILLIS_STEP = 2000L;// 2s
	}

	/**
	 * Keeps the raw codes and the text derived from them; -1 in a code marks a missing value and
	 * yields empty text instead of a number.
	 */
	public static class DeviceFirmwareInfo{
		public final String version;
		public final String braceletTypeName;
		public final String protocolVersion;

		public final int versionCode;
		public final int braceletType;
		public final int platformCode;
		public final int protocolVersionCode;

		/**
		 * @param versionCode 用3个字节站岗表示个版本，baos.write((versionCode >> 16) & 0xff); baos.write((versionCode >> 8) & 0xff); baos.write(versionCode & 0xff);
		 * @param braceletType 开发平台：[00 - NORDIC/1 – Dialog/2 – MTK/3-android/4 – beken /5-pixart/255]
		 * @param platformCode 设备平台型号：[厂商代码|平台代码|平台型号代码]
		 * @param protocolVersionCode 用4字节表示蓝牙协议版本号baos.write((versionCode >> 24) & 0xff);; baos.write((versionCode >> 16) & 0xff); baos.write(versionCode >> 8) & 0xff)*10 + (versionCode & 0xff); 注意8，4位小数点代表的是1，2位代表的是10
		 */
		public DeviceFirmwareInfo(int versionCode, int braceletType, int platformCode, int protocolVersionCode){
			this.versionCode = versionCode;
			this.braceletType = braceletType;
			this.platformCode = platformCode;
			this.protocolVersionCode = protocolVersionCode;
			// Reads the low three bytes as major, minor and patch, so 0x020100 becomes v2.1.0; the
			// top byte is ignored.
			this.version = (versionCode == -1)? "" : "v" + ((versionCode >> 16) & 0xff) + "." + ((versionCode >> 8) & 0xff) + "." + (versionCode & 0xff);

			String braceletTypeName;
			// Codes 0 to 5 map to names, -1 to an empty string, and any other value to unknown.
			switch (braceletType){
				case -1:{braceletTypeName = ""; break;}
				case 0:{braceletTypeName = "Nordic"; break;}
				case 1:{braceletTypeName = "Dialog"; break;}
				case 2:{braceletTypeName = "MTK"; break;}
				case 3:{braceletTypeName = "Android"; break;}
				case 4:{braceletTypeName = "Beken"; break;}
				case 5:{braceletTypeName = "Pixart"; break;}
				default:{braceletTypeName = "unknown";}
			}
			this.braceletTypeName = braceletTypeName;

			// The first two parts come from the top two bytes, while the third is the third byte
			// times 10 plus the low byte; for 0x01020304 this is V1.2.34.
			this.protocolVersion = (protocolVersionCode == -1)?
					""
					:
					"V" + ((protocolVersionCode >> 24) & 0xff) + "." + ((protocolVersionCode >> 16) & 0xff) + "." + (((protocolVersionCode >> 8) & 0xff) * 10 + (protocolVersionCode & 0xff));
		}

		/**
		 * Only platformCode decides validity; version and type may still be -1.
		 */
		public boolean isValid(){
			return platformCode != -1;
		}

		@Override
		public String toString() {
			return "version=" + version + " braceletType=" + braceletTypeName + "[" + braceletType + "] platformCode=" + platformCode + " protocolVersion=" + protocolVersion;
		}

		/**
		 * @param versionName -- 如2.1.0
		 * @return versionCode -- 2<<16 + 1<<8 + 0
		 */
		public static int versionToCode(String versionName){
			// Null, blank and whitespace-only input all return -1, the same marker the constructor
			// reads as no version.
			if(versionName == null) return -1;
			versionName = versionName.toLowerCase();
			versionName = versionName.trim();
			if(versionName.isEmpty()) return -1;
			// A leading v or V is dropped, since the text was lower-cased first, so v2.1.0 and
			// 2.1.0 give the same code.
			if(versionName.startsWith("v")){
				versionName = versionName.substring(1);
			}
			// The limit -1 keeps empty sections, so 2..1 splits into three parts and gives
			// 0x020001 instead of merging them.
			String[] sections = versionName.split("\\.", -1);
			int versionCode = 0;
			// At most four sections count; extra sections are ignored.
			int fCount = Math.min(4, sections.length);
			for(int i = 0; i < fCount; i++){
				// Shifts before parsing, so a section that fails to parse still takes a byte, as
				// 0; 2.x.0 gives 0x020000.
				versionCode <<= 8;
				try{
					int x = Integer.parseInt(sections[i]);
					// Only the low eight bits of each number are kept, so 300 adds 44; with four
					// sections a first part above 127 sets the sign bit and the result is
					// negative.
					versionCode |= (x & 0xff);
				}catch (Throwable ignore){}
			}
			// Three sections give the layout the constructor reads, as in 2.1.0 becoming 131328,
			// that is 0x020100.
			return versionCode;
		}
	}

	public static class SwitchToDfuMode{
		/**
		 * Sequence number of the command this reply answers.
		 */
		public final int cmdSeq;
		public final boolean success;

		public SwitchToDfuMode(int cmdSeq, boolean success){
			this.cmdSeq = cmdSeq;
			this.success = success;
		}
	}
	public static class InDFUProgress{
	}

	public static class LimitConnection{
		/**
		 * Carries the adaptive info for the device whose connection is limited.
		 */
		public final DeviceAdaptiveInfo deviceAdaptiveInfo;
		public LimitConnection(DeviceAdaptiveInfo deviceAdaptiveInfo){
			this.deviceAdaptiveInfo = deviceAdaptiveInfo;
		}
	}
	public static class DeviceAdaptiveInfo{
		public final int platformCode;
		public final WatchInfoData watchInfoData;
		public DeviceAdaptiveInfo(int platformCode, WatchInfoData watchInfoData){
			this.platformCode = platformCode;
			this.watchInfoData = watchInfoData;
		}
	}
	public static class AdaptionInfoDataUpdated {
		/**
		 * The full list of new records, stored by reference.
		 */
		public final List<WatchInfoData> newWatchInfoData;
		public AdaptionInfoDataUpdated(List<WatchInfoData> newWatchInfoData){
			this.newWatchInfoData = newWatchInfoData;
		}
	}

	public static class AlgorithmVersion {
		public static class Sleep{
			public final int version;
			public final String versionStr;
			/**
			 * Four bytes printed in turn: the top byte unsigned with no padding, the rest two
			 * digits each, so 0x14010203 gives 20010203.
			 */
			public Sleep(int version){
				this.version = version;
				// Uses the default locale, so the digits follow that locale's number format.
				versionStr = String.format(
						java.util.Locale.getDefault(), "%d%02d%02d%02d",
						version >>> 24, (version >>> 16)&0xff, (version >>> 8)&0xff, version&0xff
				);
			}
		}
	}
	public static class MeasurementUnit{

		/**
		 * These initial values are always replaced, because every constructor ends in the
		 * two-argument form.
		 */
		private Length length = Length.Metric;
		// 公制/英制
		public enum Length{
			Metric,
			Imperial
		}
		public void setLength(Length length) {
			this.length = length;
		}
		public Length getLength(){
			return length;
		}

		private Temperature temperature = Temperature.Celsius;
		/** 摄氏度 / 华氏度*/
		public enum Temperature{
			Celsius,
			Fahrenheit
		}
		public void setTemperature (Temperature temperature) {
			this.temperature = temperature;
		}
		public Temperature getTemperature(){
			return temperature;
		}

		/**
		 * With no argument the result is Metric and Fahrenheit; the single-argument forms fill the
		 * missing unit with Metric or Fahrenheit in the same way.
		 */
		public MeasurementUnit(){
			this(Length.Metric, Temperature.Fahrenheit);
		}
		public MeasurementUnit(Length length){
			this(length, Temperature.Fahrenheit);
		}
		public MeasurementUnit(Temperature temperature){
			this(Length.Metric, temperature);
		}
		/**
		 * The setters below let a receiver change either unit after construction.
		 */
		public MeasurementUnit(Length length, Temperature temperature){
			this.length = length;
			this.temperature = temperature;
		}

	}

	public static class DateChanged{
		/**
		 * A single formatter shared by every instance; Locale.ENGLISH keeps the output as ASCII
		 * digits in year-month-day order whatever the device language.
		 */
		public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		public final Date date;
		public final String today;
		public DateChanged(Date date){
			this.date = date;
			// today is the date part of date as text, worked out once at construction, so date
			// must not be null.
			this.today = DATE_FORMAT.format(date);
		}
	}
	public static class FindWatch{

	}
	public static class FindPhone{
		public enum State{
			/**
			 * OPEN and CLOSE tell the receiver to start or stop the find action.
			 */
			OPEN, CLOSE
		}
		public final State state;
		public FindPhone(State state){
			this.state = state;
		}
	}
	public static class ImageCamera{
		public enum State{
			/**
			 * Camera steps sent in order: open, take a picture, close.
			 */
			OPEN, TAKE, CLOSE
		}
		public final State state;
		public ImageCamera(State state){
			this.state = state;
		}
	}

	/** HfpDevice(手机蓝牙情况)相关 */
	public static class HfpDevice{
		public static class Address {
			/**
			 * Address text stored as given.
			 */
			public final String hfpDeviceAddress;
			public Address(String hfpDeviceAddress){
				this.hfpDeviceAddress = hfpDeviceAddress;
			}
		}
		public static class State {
			public final BluetoothDevice device;
			/**
			 * Connection state value for the given device, stored unchanged.
			 */
			public final int state;
			public State(BluetoothDevice device, int state){
				this.device = device;
				this.state = state;
			}
		}
	}

	public static class OnBloodOxygenDataUpdate{
		/**
		 * Tells the receiver whether the update came from history data rather than a live reading.
		 */
		public final boolean isHistoryData;
		public OnBloodOxygenDataUpdate(boolean isHistoryData){
			this.isHistoryData = isHistoryData;
		}
	}
	public static class OnBloodPressureDataUpdate{
		public final boolean isHistoryData;
		public OnBloodPressureDataUpdate(boolean isHistoryData){
			this.isHistoryData = isHistoryData;
		}
	}
	public static class HeartMeasure{
		public static class OnHeartMeasureInstant {
			/**
			 * Heart value is carried as text, unlike HeartEvent below, which uses an int.
			 */
			public String heart;
			public Date time;
			public OnHeartMeasureInstant(String heart, Date time){
				this.heart = heart;
				this.time = time;
			}
		}
		public static class OnHeartMeasureHistory{

		}
	}

	public static class OnUpgradeRemindEvent {
		/**
		 * Levels rise from 0 to 3, each adding more prompting than the one before, as the comments
		 * on each line describe.
		 */
		public static final int REMIND_LEVEL_0 = 0;//无需提醒
		public static final int REMIND_LEVEL_1 = 1;//提醒小红点
		public static final int REMIND_LEVEL_2 = 2;//提醒红点+推送通知
		public static final int REMIND_LEVEL_3 = 3;//提醒红点+推送通知(如果在非 HomeActivity, 则跳转到 HomeActivity)
		/**
		 * SOURCE retention means the annotation is dropped when compiling, so it documents the int
		 * fields below and leaves them open to any value at runtime.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface RemindLevel {}

		public static class OnAppEvent{
			@RemindLevel public int remindLevel;
			public String updateUrl;
			public String version;
			/**
			 * No check ties remindLevel to the four constants; updateUrl and version are stored as
			 * given.
			 */
			public OnAppEvent(@RemindLevel int remindLevel, String updateUrl, String version){
				this.remindLevel = remindLevel;
				this.updateUrl = updateUrl;
				this.version = version;
			}
		}
		public static class OnFirmwareEvent{
			@RemindLevel public int remindLevel;
			public OnFirmwareEvent(@RemindLevel int remindLevel){
				this.remindLevel = remindLevel;
			}
		}
	}

	public static class SyncSettingEvent{
		public static class OnRaiseBright {
			/**
			 * Raise-to-brighten switch state from a settings sync.
			 */
			public boolean status;
			public OnRaiseBright(boolean status){
				this.status = status;
			}
		}
		/**
		 * Two empty signals that differ only by type.
		 */
		public static class UpdateUserInfoPositive{}
		public static class UpdateUserInfoPassive{}
	}

	public static class MotionEvent{
		public static class StartMotionEvent{
			/**
			 * Motion and goal types are plain ints and the goal value is text, all stored
			 * unchanged.
			 */
			public int motionType;
			public int goalsType;
			public String goalsValue;
			public StartMotionEvent(int motionType, int goalsType, String goalsValue){
				this.motionType = motionType;
				this.goalsType = goalsType;
				this.goalsValue= goalsValue;
			}
		}
		public static class RestoreMotionStatus{
			public int status;
			public int lockStatus;//0未锁屏，1锁屏
			public RestoreMotionStatus(int status,int lockStatus){
				this.status=status;
				this.lockStatus=lockStatus;
			}
		}
		public static class StartTimeEvent {
			/**
			 * Start time as a long, stored unchanged.
			 */
			public long startTime;
			public StartTimeEvent(long startTime) {
				this.startTime = startTime;
			}
		}
		public static class PauseMotionEvent {
			/**
			 * True when the action started on the device rather than in the app; the same holds
			 * for the resume and stop events.
			 */
			public boolean fromDevice;
			public PauseMotionEvent(boolean fromDevice) {
				this.fromDevice = fromDevice;
			}
		}
		public static class ResumeMotionEvent {
			public boolean fromDevice;
			public ResumeMotionEvent(boolean fromDevice) {
				this.fromDevice = fromDevice;
			}
		}
		public static class StopMotionEvent {
			public boolean fromDevice;
			public StopMotionEvent(boolean fromDevice) {
				this.fromDevice = fromDevice;
			}
		}
		public static class HeartEvent {
			public Date time;
			public int heart;
			public HeartEvent(Date time, int heart) {
				this.time = time;
				this.heart = heart;
			}
		}
		public static class TimerEvent {
			public int duration;
			public TimerEvent(int duration) {
				this.duration = duration;
			}
		}
		public static class StepEvent {
			public int step;
			public StepEvent(int step) {
				this.step = step;
			}
		}
		public static class StrideEvent {
			public int strideFrequency;
			public StrideEvent(int strideFrequency) {
				this.strideFrequency = strideFrequency;
			}
		}
		public static class CalorieEvent {
			public double calorie;
			public CalorieEvent(double calorie) {
				this.calorie = calorie;
			}
		}
		public static class PaceEvent {
			public int paceSecond;
			public PaceEvent(int paceSecond) {
				this.paceSecond = paceSecond;
			}
		}
		public static class DistanceEvent {
			public double distance;
			public DistanceEvent(double distance) {
				this.distance = distance;
			}
		}
		public static class AltitudeEvent {
			/**
			 * Stored by reference; a receiver sees later changes to the list.
			 */
			public List<Double> altitudeList;
			public AltitudeEvent(List<Double> altitudeList) {
				this.altitudeList = altitudeList;
			}
		}
		public static class GpsEvent {
			/**
			 * Latitude and longitude come as two separate lists, matched by index; the constructor
			 * does not check their lengths.
			 */
			public List<Double> gpsLat;
			public List<Double> gpsLon;
			public GpsEvent(List<Double> gpsLat, List<Double> gpsLon) {
				this.gpsLat = gpsLat;
				this.gpsLon = gpsLon;
			}
		}
		public static class GoalsReachedEvent{
			/**
			 * Three empty signals for pause, resume and stop after a goal is reached.
			 */
			public static class OnPause{}
			public static class OnResume{}
			public static class OnStop{}
		}
		public static class ScreenSettingEvent{

		}
		public static class GoalsSettingCustomEvent{

		}
		public static class AMapLocationEvent{
			public AMapLocation aMapLocation;
			public AMapLocationEvent(AMapLocation aMapLocation){
				this.aMapLocation = aMapLocation;
			}
		}
		public static class GpsAssistForceEndEvent{
		}
		public static class NotifyGPSAssistEndEvent{
			/**
			 * Time given as separate fields with no range check; the same layout is used by the
			 * two GPS assist events that follow.
			 */
			public int year;
			public int month;
			public int day;
			public int hour;
			public int minute;
			public int second;

			public NotifyGPSAssistEndEvent(int year, int month, int day, int hour, int minute, int second) {
				this.year = year;
				this.month = month;
				this.day = day;
				this.hour = hour;
				this.minute = minute;
				this.second = second;
			}
		}
		public static class GPSAssistEvent{
			public int year;
			public int month;
			public int day;
			public int hour;
			public int minute;
			public int second;

			public GPSAssistEvent(int year, int month, int day, int hour, int minute, int second) {
				this.year = year;
				this.month = month;
				this.day = day;
				this.hour = hour;
				this.minute = minute;
				this.second = second;
			}
		}
		/** GpsAssist相关 */
		public static class GPSAssistKeepEvent{
			public int year;
			public int month;
			public int day;
			public int hour;
			public int minute;
			public int second;
			public GPSAssistKeepEvent(int year, int month, int day, int hour, int minute, int second) {
				this.year = year;
				this.month = month;
				this.day = day;
				this.hour = hour;
				this.minute = minute;
				this.second = second;
			}
		}
		public static class GPSProviderEvent{
			public boolean isEnabled;
			public GPSProviderEvent(boolean isEnabled) {
				this.isEnabled = isEnabled;
			}
		}
	}

	public static class WeatherCompatInfo {
		/**
		 * The comments on each value give the weather features each device type supports.
		 */
		public enum DevType{
			// 只支持每日天气和每小时
			BLE,
			// 支持逐时天气和蓝牙类似的每日天气
			MTK
		}

		public final DevType devType;
		/**
		 * Version text such as 2.1.0; DeviceFirmwareInfo.versionToCode turns that into 0x020100
		 * when a number is needed.
		 */
		public final String compat;

		/**
		 * @param compat   如 2.1.0
		 */
		public WeatherCompatInfo(DevType devType, String compat) {
			this.devType = devType;
			this.compat = compat;
		}
	}

	public static class GestureEvent{
		public boolean isOpen;
		public GestureEvent(boolean isOpen){
			this.isOpen = isOpen;
		}

	}
	public static class DialPushEvent{
		public static class OnPushStart{
			/**
			 * Two flags stored unchanged for the start of a dial push.
			 */
			public boolean isSelectedBackground;
			public boolean replacePreviewAndBackgroundInDialFile;
			public OnPushStart(boolean isSelectedBackground, boolean replacePreviewAndBackgroundInDialFile){
				this.isSelectedBackground = isSelectedBackground;
				this.replacePreviewAndBackgroundInDialFile = replacePreviewAndBackgroundInDialFile;
			}
		}
		public static class OnPushEnd{
			/**
			 * True when the push ended by cancellation rather than by finishing.
			 */
			public boolean isCancelled;
			public OnPushEnd(boolean isCancelled){
				this.isCancelled = isCancelled;
			}
		}
		public static class OnCancelPush{

		}
		public static class OnPushProgress{
			/**
			 * Push progress value stored as given, with no range check.
			 */
			public int progress;
			public OnPushProgress(int progress){
				this.progress = progress;
			}
		}
	}
	public static class UploadDialPushUsageInfoEvent{
		/**
		 * Dial panel id stored as given.
		 */
		public String dialPanelId;
		public UploadDialPushUsageInfoEvent(String dialPanelId){
			this.dialPanelId = dialPanelId;
		}
	}
	public static class MenstrualEvent{
		public static class OnContentEvent{
			/**
			 * True when the change was to the period length.
			 */
			public boolean isModifyPeriodLength;
			public OnContentEvent(boolean isModifyPeriodLength){
				this.isModifyPeriodLength = isModifyPeriodLength;
			}
		}
		public static class OnHomeEvent{

		}
	}
	public static class NetConnectivity{
		/**
		 * valid is given by the caller and not derived from networkInfo, so the two can differ.
		 */
		public final boolean valid;
		public final NetworkInfo networkInfo;
		public NetConnectivity(boolean valid, NetworkInfo networkInfo){
			this.valid = valid;
			this.networkInfo = networkInfo;
		}
	}
	public static class MtkWatchDataReceived{
		public final String data;
		/**
		 * Raw text and its split form are stored side by side; the constructor does not split data
		 * itself or check that the two agree.
		 */
		public final String[] dataSplitBySpace;
		public MtkWatchDataReceived(String data, String[] dataSplitBySpace){
			this.data = data;
			this.dataSplitBySpace = dataSplitBySpace;
		}
	}
	public static class ESIM {
		public static class Prepare {
			public enum State{
				/**
				 * UNSUPPORTED, UNREADY and READY are states of preparation reported by the sender.
				 */
				UNSUPPORTED, UNREADY, READY
			}
			public final State state;
			public Prepare(State state) {
				this.state = state;
			}
		}
		public static class Ready {
		}
		public static class QueryEid {
			public static class Progress {
				/**
				 * progress out of total, with a message; neither number is checked against the
				 * other.
				 */
				public final int progress;
				public final int total;
				public final String message;
				public Progress(int progress, int total, String message){
					this.progress = progress;
					this.total = total;
					this.message = message;
				}
			}
			public static class Finish {
				/**
				 * EID text as returned, stored unchanged.
				 */
				public final String eid;
				public Finish(String eid){
					this.eid = eid;
				}
			}
			public static class Error {
				/**
				 * Error code and message are stored as given.
				 */
				public final int code;
				public final String message;
				public Error(int code, String message){
					this.code = code;
					this.message = message;
				}
			}
		}
		public static class QueryProfileInfo {
			public static class Progress {
				public final int progress;
				public final int total;
				public final String message;
				public Progress(int progress, int total, String message){
					this.progress = progress;
					this.total = total;
					this.message = message;
				}
			}
			public static class Finish {
				public final List<ProfileInfo> profileInfoList;
				/**
				 * Stored next to the profile list to mark a query result as implicit.
				 */
				public final boolean implicit;
				public Finish(List<ProfileInfo> profileInfoList, boolean implicit){
					this.profileInfoList = profileInfoList;
					this.implicit = implicit;
				}
			}
			public static class Error {
				public final int code;
				public final String message;
				public Error(int code, String message){
					this.code = code;
					this.message = message;
				}
			}
		}
		public static class NotInstallOperatorApp {
			/**
			 * Message text for the case the class name describes, stored as given.
			 */
			public final String message;
			public NotInstallOperatorApp(String message){
				this.message = message;
			}
		}
		public static class WriteDataResponse {
			/**
			 * Raw bytes stored by reference, not copied.
			 */
			public final byte[] data;
			public WriteDataResponse(byte[] data){
				this.data = data;
			}
		}
		public static class NotificationInfo {

			/**
			 * Event code plus notification text and a progress pair, all stored unchanged.
			 */
			public final int ev;
			public final String title;
			public final String content;
			public final int progress;
			public final int total;
			public NotificationInfo(int ev, String title, String content, int progress, int total){
				this.ev = ev;
				this.title = title;
				this.content = content;
				this.progress = progress;
				this.total = total;
			}
		}
		public static class StartOperateSIMResponse {

		}
		public static class StopOperateSIMResponse {

		}
	}
	public static class AGPS {
		public static class FileDownload {
			/**
			 * The device's current data version, the outcome, and the downloaded bytes, which are
			 * stored by reference.
			 */
			public final int currentDataVersionOnDevice;
			public final boolean success;
			public final byte[] data;
			public FileDownload(int currentDataVersionOnDevice, boolean success, byte[] data){
				this.currentDataVersionOnDevice = currentDataVersionOnDevice;
				this.success = success;
				this.data = data;
			}
		}
	}
	/**
	 * Carries no data; its type alone is the request.
	 */
	public static class RequestAllPermissionOnMain{

	}
}
