package tellevan;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import unnamed.GameCanvas;

/**
 * A device and service searcher that searches devices with specific service UUID. The manner of
 * searching is asynchronous. You should start searching after creating a new instance of this class.
 * User of this class should be able to send/receive data packets from peers by using
 * <code>PeerConnection</code> instances.
 * </p>
 * To search a service on remote devices, pass a <code>GameCanvas</code> into the start method.
 * When devices and services are found, its callback methods are triggered.
 * 
 * @see tellevan.ServerListener
 * @see tellevan.ServiceClient
 */
public final class DeviceSearcher implements DiscoveryListener {
	/** the service UUID used for searching */
	private UUID serviceUuid;

	/** the discovery agent of local device */
	private DiscoveryAgent agent;

    /** a flag indicating that inquery is in progress */
    private boolean inquiring;

	/** a flag indicating that the agent is searching services */
	private boolean searchingServices;

	/** the transaction id during service searching */
	private int searchTransactionId;

	/** the temporary devices found */
	private Vector foundDevices = new Vector();

    /** the temporary services found */
    private Vector foundRecords = new Vector();

	/** the event listener */
	private GameCanvas listener;

	/**
	 * Constructs a searcher that searches service with specific UUID string.
	 * 
	 * @param uuid The UUID string for searching
	 * @param shortForm a flag indicating whether the given UUID string is in short form
	 * 
	 * @throws IOException thrown when operating the local device
	 */
	public DeviceSearcher(String uuid, boolean shortForm) throws IOException {
		this(new UUID(uuid, shortForm));
	}
	
	/**
	 * Constructs a searcher with a service UUID. All devices around with the specified service UUID will
	 * be detected. The searching process must be started explicitly with the
	 * <code>DeviceSearcher.start</code> method.
	 * 
	 * @param uuid The UUID of the service
	 * 
	 * @throws IOException thrown when operating the local device
	 */
	public DeviceSearcher(UUID uuid) throws IOException {
		// query friendly name so that next time it won't block
		LocalDevice.getLocalDevice().getFriendlyName();

		this.serviceUuid = uuid;
	}
	
	/**
	 * Starts searching for devices with given UUID. The given listener will be notified with the
	 * search result.
	 * 
	 * @param l the listener for the async discovery result
	 * 
	 * @throws IOException thrown when operating the discovery agent
	 */
	public final void start(GameCanvas l) throws IOException {
		stop();
        
		// empty list
		foundRecords.removeAllElements();
            
		// get discover agent
		if (agent == null) {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		}

		// set busy flags
		this.listener = l;
		this.searchingServices = true;
		this.inquiring = true;

		// start the inquiry
		agent.startInquiry(DiscoveryAgent.GIAC, this);
	}
    
    /**
	 * Stops the current searching procedure. This method will cancel all pending processes, including
	 * an existing inquiry process and service discovery process. You may not receive callbacks
	 * any more if it is called.
	 */
	public final void stop() {
		if (listener != null) {
			if (inquiring) {
				agent.cancelInquiry(this);
			}
            
			if (searchingServices) {
				agent.cancelServiceSearch(searchTransactionId);
			}
            
			// unset flags
			listener = null;
		}
	}
    
    /**
	 * Reports the service record.
	 * @param name the friendly name of the remote device, or "unknown"
	 * @param record the service record
	 */
	private final void reportService(String name, ServiceRecord record) {
		if (listener != null) {
			listener.addService(name, record);
		}
	}
    
    /**
	 * Creates an instance of server listener.
	 * @return a server listener instance
	 * @throws IOException
	 */
	public final ServerListener createServer() throws IOException {
		return new ServerListener(serviceUuid);
	}

	/**
	 * Creates an instance of <code>ServiceClient</code> for the given service record.
	 * You should connect it by manual.
	 * @param r the given service record
	 * @return a service client instance
	 * @throws IOException
	 */
	public final ServiceClient createClient(ServiceRecord r) throws IOException {
		return new ServiceClient(r);
	}

	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass deviceClass) {
		if (listener != null) {
			try {
				listener.addFoundDevice(btDevice.getFriendlyName(false)); // will block
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		foundDevices.addElement(btDevice);

	}

	public final void servicesDiscovered(int transID, ServiceRecord[] servRecordArray) {
		synchronized (foundRecords) {
			// notify user
			for (int i = 0; i < servRecordArray.length; i++) {
				String userHost;
				try {
					userHost = servRecordArray[i].getHostDevice().getFriendlyName(false);
				} catch (IOException e) {
					userHost = "unknown";
					e.printStackTrace();
				}

				// report service
				reportService(userHost, servRecordArray[i]);

				// save it
				foundRecords.addElement(servRecordArray[i]);
			}
		}
	}
    
    public final void serviceSearchCompleted(int transID, int respCode) {
		String userHost;
		try {
			userHost = ((RemoteDevice)foundDevices.elementAt(0)).getFriendlyName(false); //blocking
		} catch (IOException e) {
			userHost = "unknown";
			e.printStackTrace();
		}
        listener.finishServiceSearch(userHost);
        
        foundDevices.removeElementAt(0);
        
		// stop process if no other devices
        if (foundDevices.size() == 0) {
            searchingServices = false;
            stop();
            return;
        }
        
		try {
				searchTransactionId = agent.searchServices(null, new UUID[] { serviceUuid }, (RemoteDevice)foundDevices.elementAt(0), this);
			} catch (BluetoothStateException e) {
				e.printStackTrace();
			}
	}
    
    public final void inquiryCompleted(int discType) {
		inquiring = false;
        
		// stop process if no devices
		if (foundDevices.size() == 0) {
            searchingServices = false;
            stop();
			return;
		}
        
		try {
			searchTransactionId = agent.searchServices(null, new UUID[] { serviceUuid }, (RemoteDevice)foundDevices.elementAt(0), this);
		} catch (BluetoothStateException e) {
			e.printStackTrace();
		}
	}
}
