/*
 * Lists Bluetooth devices reported by the SDK's discovery and returns the one the user taps to the
 * caller. onCreate registers this activity as the discovery callback. It then either finishes when
 * Bluetooth is unsupported, or asks to enable it and starts discovery; onDestroy stops discovery.
 * foundNewDevice moves each report onto the UI thread. There each address enters mDeviceList once,
 * mDeviceRssiMap keeps the latest signal strength per address, and DeviceAdapter renders both. A
 * tap sets RESULT_OK with the device's address and the device object.
 */
package com.dorrobex.modulesnaposapi.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrobex.modulesnaposapi.R;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothDeviceListActivity extends Activity implements EcgOpenApiCallback.BluetoothCallback,
		AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String TAG = BluetoothDeviceListActivity.class.getSimpleName();

	private TextView mEmptyTV;
	private DeviceAdapter mDeviceAdapter;
	/**
	 * The same list instance is held by DeviceAdapter, so adding to it and calling
	 * notifyDataSetChanged refreshes the ListView. It is changed only on the UI thread.
	 */
	private List<BluetoothDevice> mDeviceList;
	/**
	 * Latest RSSI per MAC address. It is written for every report, including repeats of a known
	 * device, and getView reads it for each row.
	 */
	private Map<String, Integer> mDeviceRssiMap;

	private EcgOpenApiHelper mOsdkHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);

		((TextView) findViewById(R.id.tv_top_title)).setText("搜索蓝牙设备");

		View backView = findViewById(R.id.back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(this);

		mEmptyTV = (TextView) findViewById(R.id.empty);

		mDeviceList = new ArrayList<BluetoothDevice>();
		mDeviceAdapter = new DeviceAdapter(this, mDeviceList);
		mDeviceRssiMap = new HashMap<String, Integer>();

		ListView deviceLV = (ListView) findViewById(R.id.lv_device);
		deviceLV.setAdapter(mDeviceAdapter);
		deviceLV.setOnItemClickListener(this);

		// SNAP接口-获取单例
		mOsdkHelper = EcgOpenApiHelper.getInstance();
		// SNAP接口-初始化蓝牙设备搜索相关回调接口
		mOsdkHelper.createBluetoothDiscovery(this);
		// When unsupported the activity closes before discovery starts; onDestroy still calls
		// stopDiscovery.
		if (!mOsdkHelper.isSupportBluetooth()) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// SNAP接口-弹出打开蓝牙对话框
			mOsdkHelper.enableBluetooth();
			// SNAP接口-开始搜索设备
			mOsdkHelper.startDiscovery();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Runs however the activity ends: back button, a picked device or an unsupported adapter.
		mOsdkHelper.stopDiscovery();

		Log.d(BluetoothDeviceListActivity.class.getSimpleName(), "onDestroy -- stopDiscovery");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		BluetoothDevice device = mDeviceList.get(position);
		// Create the result Intent and include the MAC address
		Bundle bundle = new Bundle();
		// A caller reading the result finds the address under BluetoothDevice.EXTRA_DEVICE and the
		// parcelable device under "BluetoothDeviceObject".
		bundle.putString(BluetoothDevice.EXTRA_DEVICE, mDeviceList.get(position).getAddress());
		bundle.putParcelable("BluetoothDeviceObject", device);

		Intent intent = new Intent().putExtras(bundle);

		// Set result and finish this Activity
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	class DeviceAdapter extends BaseAdapter {

		Context context;

		List<BluetoothDevice> devices;

		LayoutInflater inflater;

		public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
			// Keeps the application context, while the inflater is built from the context passed
			// in.
			this.context = context.getApplicationContext();
			inflater = LayoutInflater.from(context);
			this.devices = devices;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int pos) {
			return devices.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Row position doubles as the id, since devices are only ever appended.
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewGroup vg;

			// Reuses a recycled row. Every field below is reset so no earlier device's data
			// remains.
			if (convertView != null) {
				vg = (ViewGroup) convertView;
			} else {
				vg = (ViewGroup) inflater.inflate(R.layout.item_device, null);
			}

			BluetoothDevice device = devices.get(position);
			final TextView addressTV = ((TextView) vg.findViewById(R.id.address));
			final TextView nameTV = ((TextView) vg.findViewById(R.id.name));
			final TextView pairedTV = (TextView) vg.findViewById(R.id.paired);
			final TextView rssiTV = (TextView) vg.findViewById(R.id.rssi);

			// When rssi is 0 the text is cleared, so a recycled row shows no earlier device's value.
			rssiTV.setVisibility(View.VISIBLE);
			// The map always has this address, because foundNewDevice stores the RSSI before
			// adding the device. The value is narrowed to a byte, so -60 prints as -60 but 200
			// would print as -56.
			byte rssival = (byte) mDeviceRssiMap.get(device.getAddress()).intValue();
			if (rssival != 0) {
				rssiTV.setText("Rssi = " + String.valueOf(rssival));
			} else {
				rssiTV.setText("");
			}

			nameTV.setText(device.getName());
			addressTV.setText(device.getAddress());
			// The paired label is shown only for bonded devices and hidden otherwise, because rows
			// are recycled.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				Log.i(TAG, "device::" + device.getName());
				pairedTV.setVisibility(View.VISIBLE);
			} else {
				pairedTV.setVisibility(View.GONE);
			}

			return vg;
		}
	}

	/********************************* Callback methods ********************************/

	@Override
	public void foundNewDevice(final BluetoothDevice device, final int rssi) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "foundNewDevice");
				// Linear scan by address; a repeat report for a listed device only updates its
				// RSSI.
				boolean unFound = true;
				for (BluetoothDevice dev : mDeviceList) {
					if (dev.getAddress().equals(device.getAddress())) {
						unFound = false;
						break;
					}
				}

				// A known device's new RSSI appears only when its row is redrawn, since
				// notifyDataSetChanged runs only for new devices.
				mDeviceRssiMap.put(device.getAddress(), rssi);

				if (unFound) {
					mDeviceList.add(device);
					// The empty message is hidden once the first device arrives and is never shown
					// again.
					mEmptyTV.setVisibility(View.GONE);
					mDeviceAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * Discovery start and end leave the list unchanged.
	 */
	@Override
	public void finished() {
	}

	@Override
	public void start() {
	}

}
