/*
 * Singleton front end for beacon scanning: public calls store one listener, check Bluetooth, and
 * send intents to veltafenScanService, while a local broadcast receiver registered at construction
 * routes the service's results back to that listener. Only one listener kind may be active at a
 * time; starting another kind throws IllegalStateException until stopScan clears all three. The
 * region list kept here travels in every intent startScanService builds, and add or remove calls
 * resend it as an update. Results arrive as discovered-device broadcasts, carrying one beacon or
 * numbered lists per region, and as monitoring broadcasts carrying regions exited and entered.
 */
package veltafen.SDK.VeltafenDevice;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.Service.veltafenScanService;
import veltafen.SDK.util.AppLogger;

import java.util.ArrayList;
import java.util.Collection;

public class VeltafenDeviceManager{
	
	
	/**
	 * Messages for the IllegalStateException thrown when a scan kind is started while a different
	 * kind's listener is still set.
	 */
	private final String stopTagScanMessage="stop all tag scan first",
			stopIBeaconScanMessage="stop ibeacon scan first",
			stopIBeaconRegionScanMessage="stop Ibeacon in region scan first";
	
	private String label=null;
	
	/**
	 * The start methods refuse to add a second listener kind while another is set;
	 * checkBluetoothReady and the receiver report to whichever is set.
	 */
	private  iBeaconListener iBeaconCallback;
	private  AnyBeaconListener anyBeaconCallback;
	private  Context context;
	private  BroadcastReceiver receiver;
	
	private  boolean batteryMonitoring = false;
	/**
	 * Sent with every service intent from startScanService; replaced wholesale by
	 * addRegion(ArrayList).
	 */
	private ArrayList<Region> regions;
	/**
	 * Scan type codes put under the sTYPE extra to tell the service which kind of scan or update
	 * is meant; stopScan sends 0 instead.
	 */
	private final int anyBeaconType=100;
	private final int iBeaconType=101;
	private final int regionUpdateType=102;
	private	final String scanTypeExtra="sTYPE";
	private Integer major=null;
	private Integer minor=null;
	private  IBeaconsInRegionListner regionListener;
	private  static int state =-1;

	
	 // Error codes
    public static final int ERROR_BLUETOOTH_OFF = -7;
    public static final int ERROR_BLE_UNSUPPORTED = -8;
	
	private static VeltafenDeviceManager instance;
	
	/**
	 * The receiver is registered once here for the life of the singleton and is not unregistered
	 * anywhere in this class.
	 */
	private VeltafenDeviceManager(Context mContext){
		this.context=mContext.getApplicationContext();
		registerReceiver();
		regions=new ArrayList<Region>();
	}
	
	/**
	 * The first caller's application context is kept for the life of the instance, so an activity
	 * passed here is not held; later contexts are ignored.
	 * There is no synchronization, so this must be called from one thread.
	 */
	public static VeltafenDeviceManager getInstance(Context mContext){
		
		if(instance==null){
			instance=new VeltafenDeviceManager(mContext);
		} 
		return instance;
	}
	
	private void registerReceiver(){
		
			receiver = new BroadcastReceiver() {
				 @Override  
			        public void onReceive(Context context, Intent intent) {  
			            String action = intent.getAction();
			            
            			
			            // Discovered-device broadcasts come in two forms: a positive list count
			            // means region results, otherwise a single beacon under "dev".
			            if("gistic.veltafen.SDK.ACTION_DEVICE_DISCOVERED".equals(action)){
			            	
			            	int listcount=intent.getIntExtra("veltafen.SDK.EXTRA_LIST_COUNT", 0);
			            	if(listcount>0){
			            		// Lists are numbered from 1 to the count, so with a count of 2 the
			            		// keys end in 1 and 2; each list must be non-empty because its
			            		// first beacon supplies the region reported with it.
			            		for(int i=1; i<(listcount+1); i++){
			            			ArrayList<iBeacon> ibl= intent.getParcelableArrayListExtra("veltafen.SDK.ACTION_EXTRA_LIST"+i);
			            			AppLogger.infoWithTag("list", "Size ="+ibl.size()+"  Region = "+ibl.get(0).getRegion().getName());
			            			 if(regionListener!=null){
				                    	    	regionListener.IBeaconsInRegion(ibl,ibl.get(0).getRegion());
				                         }
			            		}
			            		// Returning here skips the single-beacon path, so one intent never
			            		// reports both forms.
			            		return;
			            	}
			            	
			            	
			                Object ob=intent.getParcelableExtra("dev");
			                if(ob!=null){
			                	// Each match returns at once, so only the first matching type's
			                	// listener is called.
			                	if(ob instanceof AnyBeacon){
			                 
			                		 AnyBeacon ab=(AnyBeacon)ob;
			                		 if(anyBeaconCallback!=null){
			                				 anyBeaconCallback.onAnyBeaconFound(ab);
			                		 }
			                	
			                		return;
			                	}
			                
			                	if(ob instanceof iBeacon){
			                		 iBeacon ib=(iBeacon)ob;
			                    	
			                    	    if(iBeaconCallback!=null){
			                    	    		iBeaconCallback.oniBeaconFound(ib);
			                    	    }
			                    	
			                		return;
			                       }
			        
			                  
			                }
			               
			                
			            }
			            else if("gistic.veltafen.SDK.ACTION_MONITORING_UPDATE".equals(action)){
			            	// Exits are reported before enters; either list may be absent, and a
			            	// null list is skipped.
			            	Bundle data=intent.getExtras();
			            	ArrayList<Region> exit=(ArrayList<Region>) data.getSerializable("veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_REMOVE");
			            	if(exit!=null){
			            		
			            		for(Region r:exit){
			            			AppLogger.infoWithTag("DMRegionMonitoring", "Exit Region:"+r.getName());
			            			if(regionListener!=null){
			            				regionListener.didExitRegion(r);
			            			}
			            		}
			            	}
			            	ArrayList<Region> enter=(ArrayList<Region>) data.getSerializable("veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_ADD");
			            	if(enter!=null){
			            		
			            		for(Region r:enter){
			            			AppLogger.infoWithTag("DMRegionMonitoring", "Enter Region:"+r.getName());
			            			if(regionListener!=null){
			            				regionListener.didEnterRegion(r);
			            			}
			            		}
			            		return;
			            	}
			            	
			            }
			       }  
			   }; 
			    IntentFilter filter = new IntentFilter();  
			    filter.addAction("gistic.veltafen.SDK.ACTION_DEVICE_DISCOVERED");  
			    filter.addAction("gistic.veltafen.SDK.ACTION_MONITORING_UPDATE");
			    // Registered with LocalBroadcastManager, so only broadcasts sent through it inside
			    // this app process reach the receiver.
			    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	} 
	 
	/**
	 * Builds every service command: regionAge goes in only when non-zero, so 0 means no age extra
	 * at all, while the type and the current regions always go in.
	 */
	private void startScanService(int type,String ACTION,long regionAge){
		 Intent intent=new Intent(context,veltafenScanService.class);
		 if(regionAge !=0){
			  intent.putExtra("veltafen.SDK.EXTRA_REGION_AGE_KEY", regionAge);
		 }
		 intent.setAction(ACTION);
	     intent.putExtra(scanTypeExtra, type);
	     Bundle bundle=new Bundle();
	     bundle.putSerializable("veltafen.SDK.EXTRA_REGION_KEY", regions);
	     intent.putExtras(bundle);
	     context.startService(intent);
	}
	
	private void startService(Intent intent){
		context.startService(intent);
	}
	
	private void stopScanService(){
		Intent intent=new Intent(context,veltafenScanService.class);
        context.stopService(intent);
       
	}
		
	/**
	 * Matching is by reference, since Region has no equals override; an update is sent only when
	 * something was removed.
	 */
	public void removeRegion(Region region){
		if(regions.remove(region)){
			startScanService(regionUpdateType, "gistic.veltafen.SDK.ACTION_UPDATE_REGIONS",0);
		}
		
	}
	
	/**
	 * Duplicates are found by comparing UUID, major, minor and name with null-aware equality, so
	 * two regions both with null major and equal other fields count as the same.
	 */
	public void addRegion(Region region){
		 boolean regionExists=false;
		for(Region r:regions){
			if((r.getUuid()==null ? region.getUuid()==null : r.getUuid().equals(region.getUuid()))
					&& (r.getMajor()==null ? region.getMajor()==null : r.getMajor().equals(region.getMajor()))
					&& (r.getMinor()==null ? region.getMinor()==null : r.getMinor().equals(region.getMinor()))
					&& (r.getName()==null ? region.getName()==null : r.getName().equals(region.getName()))){
				 regionExists=true;
				 break;
			}
			
		}
		if(regionExists==false){
			regions.add(region);
		}
		
		// The update is sent whether or not the region was new.
		startScanService(regionUpdateType, "gistic.veltafen.SDK.ACTION_UPDATE_REGIONS",0);
		
		
	}
	
	/**
	 * A non-null list replaces the stored one by reference, so later changes the caller makes to
	 * it show up here; a null list keeps the old regions but still resends them.
	 */
	public void addRegion(ArrayList<Region> region){
		if(region!=null){
			regions=region;
		}
		startScanService(regionUpdateType, "gistic.veltafen.SDK.ACTION_UPDATE_REGIONS",0);
		
	}
	
	//Scanner Control
	
	public  void startAllBeaconScan(AnyBeaconListener mAnyBeaconListener) throws IllegalStateException{
		
		// Fails if an iBeacon or region listener is still set; if Bluetooth is not ready the
		// listener gets an error code and no intent is sent.
		this.anyBeaconCallback=mAnyBeaconListener;
		if(this.iBeaconCallback!=null){
			throw new IllegalStateException(stopIBeaconScanMessage);
		}
		
		if(this.regionListener!=null){
			throw new IllegalStateException(stopIBeaconRegionScanMessage);
		}
		
		// Any exception from the readiness check is printed and the scan is simply not started.
		try {
			if(!checkBluetoothReady()) return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		 startScanService(anyBeaconType, "gistic.veltafen.SDK.ACTION_START_SCANNING",0); 

	}
	
	/**
	 * Region variants store the region listener, refuse to run beside the other two listener
	 * kinds, then add the regions and send a start intent.
	 */
	public void startiBeaconScan(IBeaconsInRegionListner mIBeaconsInRegionListnerr, ArrayList<Region> region) throws IllegalStateException{
		
		 this.regionListener=mIBeaconsInRegionListnerr;
		 if(this.iBeaconCallback!=null){
			throw new IllegalStateException (this.stopIBeaconScanMessage);
		 }
		
		if(this.anyBeaconCallback!=null){
			throw new IllegalStateException (this.stopTagScanMessage);
		} 
		
		try {
			if(!checkBluetoothReady()) return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Adding the regions already sends an update intent, so the service receives two intents:
		// the region update, then the start.
		addRegion(region);
		startScanForRegion(0);
		
	}
	
	public void startiBeaconScan(IBeaconsInRegionListner mIBeaconsInRegionListnerr, ArrayList<Region> region,int regionAge) throws IllegalStateException{
		
		 this.regionListener=mIBeaconsInRegionListnerr;
		 if(this.iBeaconCallback!=null){
			throw new IllegalStateException (this.stopIBeaconScanMessage);
		 }
		
		if(this.anyBeaconCallback!=null){
			throw new IllegalStateException (this.stopTagScanMessage);
		} 
		
		try {
			if(!checkBluetoothReady()) return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		addRegion(region);
		// regionAge is in seconds and is turned into milliseconds, so 30 becomes 30000; the
		// product is computed as an int, so values above 2147483 wrap before widening to long.
		startScanForRegion(regionAge*1000);
		
	}
	
	/**
	 * Same as the list form but adds a single region, which is skipped if an equal one is already
	 * stored.
	 */
	public void startiBeaconScan(IBeaconsInRegionListner mIBeaconsInRegionListnerr, Region region,int regionAge) throws IllegalStateException{
		
		 this.regionListener=mIBeaconsInRegionListnerr;
		 if(this.iBeaconCallback!=null){
			throw new IllegalStateException (this.stopIBeaconScanMessage);
		 }
		
		if(this.anyBeaconCallback!=null){
			throw new IllegalStateException (this.stopTagScanMessage);
		} 
		
		try {
			if(!checkBluetoothReady()) return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		addRegion(region);
		startScanForRegion(regionAge*1000);
		
	}
	
	public void startiBeaconScan(IBeaconsInRegionListner mIBeaconsInRegionListnerr, Region region) throws IllegalStateException{
		
		 this.regionListener=mIBeaconsInRegionListnerr;
		if(this.iBeaconCallback!=null){
			throw new IllegalStateException (this.stopIBeaconScanMessage);
		 }
		
		if(this.anyBeaconCallback!=null){
			throw new IllegalStateException (this.stopTagScanMessage);
		} 
		try {
			if(!checkBluetoothReady()) return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		addRegion(region);
		// Age 0 means startScanService leaves out the age extra.
		startScanForRegion(0);
		
	}
	
	//Private Commands for StartScanForRegion
	
	private  void startScanForRegion(int regionAge){
		 // Pairs the region update type with the start action, unlike
		 // startiBeaconScan(iBeaconListener), which sends the iBeacon type.
		 startScanService(regionUpdateType, "gistic.veltafen.SDK.ACTION_START_SCANNING",regionAge); 
		
	}
	
	public void startiBeaconScan(iBeaconListener miBeaconListener) throws IllegalStateException{
		 
		// Plain iBeacon scan without regions; refused while any-beacon or region listeners are
		// set.
		this.iBeaconCallback=miBeaconListener;
		if(this.anyBeaconCallback!=null){
			throw new IllegalStateException (this.stopTagScanMessage);
		} 
		
		if(this.regionListener!=null){
			throw new IllegalStateException (this.stopIBeaconRegionScanMessage);
		}
		
		try {
			if(!checkBluetoothReady()) return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		startScanService(iBeaconType, "gistic.veltafen.SDK.ACTION_START_SCANNING",0);
		

	}
	
	/**
	 * Clears all listeners before telling the service to stop, so results still in flight are
	 * dropped by the receiver's null checks, and any scan kind can be started next.
	 */
	public void stopScan(){
		
			iBeaconCallback=null;
			regionListener=null;
			anyBeaconCallback=null;
			// Type 0 matches none of the scan type codes; the current region list still goes
			// along.
			startScanService(0, "gistic.veltafen.SDK.ACTION_STOP_SCANNING",0);
			AppLogger.infoWithTag("SDK","scanning = false");
		
	}
	
	
	//Battery Monitoring
	
	private void startBatteryMonitoring(long min){
		// min is minutes, sent as milliseconds under the hr extra, so 5 becomes 300000; the flag
		// records only that a request was sent.
		batteryMonitoring=true;
		Intent i=new Intent(context,veltafenScanService.class);
		i.setAction("gistic.veltafen.SDK.ACTION_BATTERY_MONITORING");
		long delay=min*1000*60;
		i.putExtra("hr", delay);
		startService(i);
	}
	
	private void stopBatteryMonitoring(){
		batteryMonitoring=false;
		Intent i=new Intent(context,veltafenScanService.class);
		i.setAction("gistic.veltafen.SDK.ACTION_STOP_BATTERY_MONITORING");
		startService(i);
	}
	
	
	//Helpers
	private void showToast(String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
    /**
     * Reports the first failure to the first listener set, checked in the order iBeacon, region,
     * any-beacon; if no listener is set it returns true even when BLE is missing or the adapter is
     * off, because every false return sits inside a listener check.
     */
    private boolean checkBluetoothReady() {
    	// The BLE feature check comes first, so a device without BLE reports ERROR_BLE_UNSUPPORTED
    	// and the adapter is not queried.
    	if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            if(iBeaconCallback!=null){
                iBeaconCallback.onError(ERROR_BLE_UNSUPPORTED);
			return false;
		}

            if(regionListener!=null){
				regionListener.onError(ERROR_BLE_UNSUPPORTED);
                return false;
            }
            if(anyBeaconCallback!=null){
				anyBeaconCallback.onError(ERROR_BLE_UNSUPPORTED);
				return false;
			}
        }
        
        else{
        	if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                if(iBeaconCallback!=null){
                    iBeaconCallback.onError(ERROR_BLUETOOTH_OFF);
    			return false;
    		}

                if(regionListener!=null){
    				regionListener.onError(ERROR_BLUETOOTH_OFF);
                    return false;
                }
                if(anyBeaconCallback!=null){
    				anyBeaconCallback.onError(ERROR_BLUETOOTH_OFF);
    				return false;
    			}
            }
        	
        }
        
        return true;
     }
    
	//Interfaces
	public interface iBeaconListener{
		/**
		 * onError receives ERROR_BLE_UNSUPPORTED or ERROR_BLUETOOTH_OFF from checkBluetoothReady.
		 */
		void oniBeaconFound(iBeacon beacon);
		void onError(int errorCode);
	}
	
	public interface AnyBeaconListener{
		void onAnyBeaconFound(AnyBeacon beacon);
		void onError(int errorCode);
	}
	/**
	 * IBeaconsInRegion gets each numbered list with the region of its first beacon; didExitRegion
	 * and didEnterRegion come from monitoring broadcasts, exits first.
	 */
	public interface IBeaconsInRegionListner {
		void IBeaconsInRegion(Collection<iBeacon> beacons,Region region);
		void didExitRegion(Region region);
		void didEnterRegion(Region region);
		void onError(int errorCode);
	}

}
