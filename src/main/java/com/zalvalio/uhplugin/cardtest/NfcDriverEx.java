/*
 * Plugs NFC into the CytaNo driver framework; only the NFC form of initDevice does real work, and
 * the other transports return false or null. initDevice stores the activity and callback, looks up
 * the adapter and builds the pending intent, filters and tech lists. connectDevice then uses them
 * for foreground dispatch and reader mode, so initDevice must run first. onTagDiscovered connects
 * an NfcB tag, sends two fixed commands and reports the card through onFindCard. Later calls to
 * callBackExtendIdDeviceProcessInterface exchange length-prefixed commands with that tag and count
 * them in m_nCommandIndex.
 */
package com.zalvalio.uhplugin.cardtest;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;
import cc.cytano.devicedriver.IBleCallBack;
import cc.cytano.devicedriver.INfcCallBack;
import cc.cytano.devicedriver.IRs232CallBack;
import cc.cytano.devicedriver.ITcpIpCallBack;
import cc.cytano.devicedriver.IUsbCallBack;
import cc.cytano.devicedriver.UsbDeviceStruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NfcDriverEx extends CytaNoDriver implements NfcAdapter.ReaderCallback,ILotusCallBack{
	private int			m_nSystemVersion = -1;
	private NfcAdapter m_NfcAdapter;   
	private PendingIntent m_PendingIntent;  
	private IntentFilter[] m_Filters;  
	private String[][] m_TechLists; 
	private Activity		m_Activity = null;
	private INfcCallBack m_NfcCallBack = null;
	/**
	 * Counts commands sent to the current card; it is reset for each new tag and by
	 * resetApduIndex.
	 */
	private int				m_nCommandIndex = 0;
	public NfcDriverEx() {
		// Build.VERSION.SDK is a string, so it is parsed once here for the version check in
		// enableReaderMode.
		m_nSystemVersion = Integer.parseInt(Build.VERSION.SDK);
		// Assigns this object to the inherited callback field, so the framework calls back into
		// this driver.
		m_lotusCallBack = this;
	}
	@Override
	public boolean initDevice(Object context, IBleCallBack callBack) {
		return false;
	}

	@Override
	public boolean initDevice(Object context, ITcpIpCallBack callBack) {
		return false;
	}

	@Override
	public boolean initDevice(Object context, IRs232CallBack callBack) {
		return false;
	}

	@Override
	public void connectDevice(Activity activity) {
    if(m_NfcAdapter != null) {
      m_NfcAdapter.enableForegroundDispatch(activity, m_PendingIntent, m_Filters, m_TechLists);
      enableReaderMode(activity);
    }
	}
	
	private void enableReaderMode(Activity activity) {
	  // Reader mode needs API level 19; older systems rely on foreground dispatch alone.
	  if(m_nSystemVersion < Build.VERSION_CODES.KITKAT)
	    return;
    Bundle options = new Bundle();
    // The system checks every 5000 ms whether the tag is still in the field.
    options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 5000);
     
    // Enable ReaderMode for NFC-A and NFC-B cards and skip the NDEF check
    if (m_NfcAdapter != null) {
      m_NfcAdapter.enableReaderMode(activity,
        this,
        NfcAdapter.FLAG_READER_NFC_A |
        NfcAdapter.FLAG_READER_NFC_B | 
        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
        options);
    }  
	}
	
	@Override
	public void disconnectDevice(Activity activity, boolean bShowWindow) {

	}

	@Override
	public void freeActivity() {

	}

	@Override
	public List<UsbDeviceStruct> getUsbDeviceList() {
		return null;
	}

	@Override
	public ArrayList<CharSequence> getSerialPortDeviceList() {
		return null;
	}

	@Override
	public boolean initDevice(Object context, INfcCallBack callBack) {
		m_Activity = (Activity) context;
		m_NfcCallBack = callBack;		
		requestPhoneInfo(m_Activity);
		try {
			m_NfcAdapter = NfcAdapter.getDefaultAdapter(m_Activity);  
			if (m_NfcAdapter == null) {
				Toast.makeText(m_Activity, "Not Found NfcAdapter!", Toast.LENGTH_SHORT).show();
			}
			else if(!m_NfcAdapter.isEnabled()) {
				Toast.makeText(m_Activity, "Please Enabled NfcAdapter", Toast.LENGTH_SHORT).show();
			}			
		} catch (NullPointerException e) {
			Toast.makeText(m_Activity, e.toString(), Toast.LENGTH_SHORT).show();
		}
		// Relaunches the same activity class with SINGLE_TOP, so a tag intent reaches the existing
		// top instance instead of a new one. FLAG_MUTABLE lets the system add the tag extras.
		m_PendingIntent = PendingIntent.getActivity(m_Activity, 0, new Intent(m_Activity,context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE); 
		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);  
		filter.addCategory("*/*");

        //设置Filters 和TechLists
        m_Filters = new IntentFilter[] {
            filter
        };
        // Each inner array is its own entry, so a tag with any one of these four technologies
        // matches.
        m_TechLists = new String[][] { new String[] { MifareClassic.class.getName() }, new String[] { NfcB.class.getName() }, new String[] { IsoDep.class.getName() },
            new String[] { NfcA.class.getName() }         
        }; 
		// Dispatch fields are set up even when the adapter is missing or off; only the return
		// value reports that.
		return m_NfcAdapter != null && m_NfcAdapter.isEnabled();
	}

	@Override
	public boolean initDevice(Object context,int vendorId, IUsbCallBack callBack) {
		return false;
	}

	@Override
	public boolean unInitDevice(Object context) {
		return false;
	}

	@Override
	public boolean callBackReadWriteProcessInterface(long lcard, boolean isA,
			byte[] pOutData) {
		return false;
	}
	@Override
	public boolean callBackExtendIdDeviceProcessInterface(Object nfcTag, byte[] pData) {
		AddLog("NFC Driver callBackExtendIdDeviceProcessInterface");
		// nfcTag must be the NfcB object that onTagDiscovered passed to onFindCard.
		NfcB b = (NfcB) nfcTag;
		if(b == null) {
			return false;
		}
		// pData[0] holds the command length and the command follows it, e.g. pData[0]=3 sends
		// pData[1..3].
		byte[] cmdBytes = new byte[pData[0]];
		boolean ret = false;
		System.arraycopy(pData, 1, cmdBytes, 0, pData[0]);
		// The index is counted and reported before the exchange, so failed exchanges are counted
		// too.
		m_nCommandIndex++;
		if(m_NfcCallBack != null) {
			m_NfcCallBack.onApduIndex(m_nCommandIndex);
		}
		try {
			byte[] outBytes = b.transceive(cmdBytes);
			if(isZero(outBytes)) {
				AddLog("读取卡片数据全部为0");
			}
			else {
				int nOutLen;
				if(outBytes.length > 2) {
					// Example: a 5-byte reply {a, b, 0x90, 0x00, 0x00} gives nOutLen 4, which
					// drops the final byte; any other reply keeps its full length.
					if((byte) 0x90 == outBytes[outBytes.length-3])
					{
						if(outBytes[outBytes.length-2] == 0x00 && outBytes[outBytes.length-1] == 0x00) {
							nOutLen = outBytes.length-1;
						}
						else {
							nOutLen = outBytes.length;
							
						}
					}
					else {
						nOutLen = outBytes.length;
					}
				}
				else {
					nOutLen = outBytes.length;				
				}
				// The reply must fit a one-byte signed length (at most 127) and the space after
				// pData[0]; otherwise pData is left unchanged.
				if(nOutLen > Byte.MAX_VALUE || nOutLen > pData.length - 1) {
					AddLog("读取卡片数据长度超出范围");
				}
				else {
					// On success pData is rewritten in the same layout: length byte first, then
					// the reply.
					pData[0] = (byte) nOutLen;
					System.arraycopy(outBytes, 0, pData, 1, nOutLen);
					ret = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AddLog(e.getMessage());
		}
		return ret;
	}
	@Override
	public void onTagDiscovered(Tag tag) {
    byte[] cmdBytes1 = new byte[] {0x05, 0x00, 0x00};
    byte[] cmdBytes2 = new byte[] {0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x08};
    NfcB b = NfcB.get(tag);
    // A new card starts the command count from zero.
    m_nCommandIndex = 0;
    if(b != null) {
      try {
        b.connect();
        if(b.isConnected()) {
          AddLog("connect");
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

      // The replies to both fixed commands are only logged by length. onFindCard still fires if
      // either exchange throws, provided the tag connected.
      if(b.isConnected()) {
        byte[] rec;
        try {
          rec = b.transceive(cmdBytes1);
          AddLog("length" + rec.length);
          rec = b.transceive(cmdBytes2);
          AddLog("length" + rec.length);
        } catch (IOException e) {
          e.printStackTrace();
        }
        if(m_NfcCallBack != null) {
          m_NfcCallBack.onFindCard(b, "", "");
        }
      } 
    }
	}
	@Override
	public void resetApduIndex() {
		m_nCommandIndex = 0;
	}

}
