/*
 * Finds the first attached USB device that has a printer-class interface, gets the user's
 * permission for it, opens it and keeps the connection and its bulk endpoints in static fields.
 * Every broadcast this receiver gets starts a new scan, so the permission answer is what finally
 * opens the device. write2device and read4device use that shared state, so they work only after a
 * scan has returned true. Until then they hit a null connection, catch the exception and return
 * false.
 */
package com.meldanix.uniplugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Collection;
import java.util.HashMap;

public class UsbReceiver extends BroadcastReceiver{
  /**
   * The permission answer is broadcast with this action, restricted to this app's package.
   */
  private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
  /**
   * Shared by all static methods; hasUsbPrinter treats non-null as an open printer.
   */
  private static UsbDeviceConnection usbConnection;
  /**
   * Bulk endpoints of the claimed interface; if several share a direction, the last one listed
   * wins.
   */
  private static UsbEndpoint inputEndPoint, outputEndPoint;

  @Override
  public void onReceive(Context context, Intent intent) {
    tryGetUsbPermission(context);
  }

  public static boolean hasUsbPrinter() {
    return usbConnection != null;
  }

  public static boolean tryGetUsbPermission(Context context) {
    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);


    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    Collection<UsbDevice> usbCollection = deviceList.values();

    boolean foundPrinter = false;
    // The outer loop is over devices and the inner loop is over interfaces; together they stop at
    // the first printer-class interface found.
    for(UsbDevice device: usbCollection) {
      for(int i = 0; i < device.getInterfaceCount(); ++i) {
        UsbInterface intf = device.getInterface(i);
        if(intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
          // 判断打印设备
          if(!usbManager.hasPermission(device)) {
            // The device is opened once the answer comes back to this receiver as
            // ACTION_USB_PERMISSION, which starts a new scan.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
            // Permission is pending, so nothing is opened yet and the caller sees false.
            return false;
          }
          try {
            // A rescan closes the connection it replaces.
            if(usbConnection != null) {
              usbConnection.close();
            }
            usbConnection = usbManager.openDevice(device);
            // The force flag lets Android detach a kernel driver that holds the interface.
            usbConnection.claimInterface(intf, true);
            for(int j = 0; j < intf.getEndpointCount(); ++j) {
              UsbEndpoint ue = intf.getEndpoint(j);
              if(ue.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ue.getDirection() == UsbConstants.USB_DIR_IN) {
                  inputEndPoint = ue;
                } else {
                  outputEndPoint = ue;
                }
              }
            }
          } catch(Exception e) {
            e.printStackTrace();
            // The printer was still found, so the method returns false without trying other
            // devices.
            usbConnection = null;
          }
          foundPrinter =true;
          break;
        }
      }
      if(foundPrinter) {
        break;
      }
    }
    // With no printer attached, the connection is dropped so hasUsbPrinter reports false.
    if(!foundPrinter)
      usbConnection = null;
    return usbConnection != null;
  }

  public static boolean write2device(byte[] datas) {
    try {
      // True means the transfer did not fail: bulkTransfer returns a negative length on failure.
      // The timeout is 1000 ms.
      return usbConnection.bulkTransfer(outputEndPoint, datas, datas.length, 1000) >= 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public static boolean read4device(byte[] datas) {
    try {
      // Fills datas up to its full length; true only says the transfer did not fail, not how many
      // bytes arrived.
      return usbConnection.bulkTransfer(inputEndPoint, datas, datas.length, 1000) >= 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
