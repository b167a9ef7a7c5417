/*
 * Turns Android GATT events for one reader into state on the shared BleReadClient. A connect
 * starts service discovery. Discovery picks the write and notify characteristics and enables
 * notifications. Each notification is then appended to the client's dataTransfer buffer and split
 * into header and payload frames. Results go back through client fields such as status,
 * payloadLength and header, and through cancelLatch, which both setup and frame completion call to
 * release anything waiting on the client. Disconnects with an error status reconnect through this
 * same callback until a retry limit is reached.
 */
package com.cyrelio.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙连接回调
 */
class BleGattCallback extends BluetoothGattCallback {
    /**
     * Shared client whose fields hold the UUIDs, the chosen characteristics, the parser state and
     * the result status; every callback here reads and writes it directly.
     */
    final BleReadClient readClient;

    BleGattCallback(BleReadClient bleReadClient) {
        this.readClient = bleReadClient;
    }

    /**
     * Runs after discoverServices. status ends at 0 only when the descriptor write is accepted.
     * Otherwise it gets 189, 190, 191 or the GATT status, or keeps its earlier value when gatt or
     * the descriptor is null. cancelLatch runs on every one of these paths.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        LogUtils.i("onServicesDiscovered status " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (gatt != null) {
                List<BluetoothGattService> gattServices = gatt.getServices();
                LogUtils.i("gattServices.size " + gattServices.size());
                // serviceUuid must be a well-formed UUID string, since UUID.fromString throws
                // IllegalArgumentException otherwise and cancelLatch is then never reached.
                BluetoothGattService mSGTGattService = gatt.getService(UUID.fromString(readClient.serviceUuid));
                if (mSGTGattService == null) {
                    readClient.status = 189;
                } else if (mSGTGattService != null) {
                    //设置通知点
                    readClient.notifyCharacteristic = mSGTGattService.getCharacteristic(UUID.fromString(readClient.notifyCharUuid));
                    readClient.writeCharacteristic = mSGTGattService.getCharacteristic(UUID.fromString(readClient.writeCharUuid));
                    // If writeCharUuid is not found, the first characteristic whose properties
                    // equal exactly PROPERTY_WRITE is taken; one that also carries other property
                    // bits, such as write plus notify, does not match.
                    if (readClient.writeCharacteristic == null) {
                        for (int i = 0; i < mSGTGattService.getCharacteristics().size(); i++) {
                            BluetoothGattCharacteristic bluetoothGattCharacteristic = mSGTGattService.getCharacteristics().get(i);
                            if (bluetoothGattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                                readClient.writeCharacteristic = bluetoothGattCharacteristic;
                                break;
                            }
                        }
                    }
                    // Write is checked before notify, so a service lacking both reports 190.
                    if (readClient.writeCharacteristic == null) {
                        readClient.status = 190;
                    } else if (readClient.notifyCharacteristic == null) {
                        readClient.status = 191;
                    } else {
                        //开启通知
                        BluetoothGattDescriptor descriptor =
                                readClient.notifyCharacteristic.getDescriptor(UUID.fromString(readClient.descriptorUuid));
                        LogUtils.i("getDescriptor == null is " + (descriptor == null));
                        // With no descriptor, notifications stay off and status keeps whatever
                        // value it already had.
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            if (gatt.writeDescriptor(descriptor)) {
                                readClient.status = 0;
                                LogUtils.i("onServicesDiscovered writeDescriptor true");
                                // Local delivery is enabled only after the descriptor write was
                                // queued; Android calls onCharacteristicChanged only for
                                // characteristics enabled this way.
                                gatt.setCharacteristicNotification(readClient.notifyCharacteristic, true);
                            } else {
                                LogUtils.i("onServicesDiscovered writeDescriptor false");
                                readClient.status = 191;
                            }
                        }
                    }
                }
            }
        } else {
            readClient.status = status;
        }
        // Released on every outcome, so a waiter on the client is freed and then reads status to
        // learn the result.
        readClient.cancelLatch();
    }

    /**
     * The client callback sees every newState before it is handled. STATE_CONNECTED starts
     * discovery, which continues in onServicesDiscovered. Every other state closes gatt, and only
     * a disconnect with a non-success status goes on to store that status and reconnect.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        super.onConnectionStateChange(gatt, status, newState);
        if (readClient.callback != null) {
            readClient.callback.onKEConnectionStateChanged(newState);
        }
        LogUtils.i("onConnectionStateChange status " + status + " ,newState " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            LogUtils.i("蓝牙连接成功,寻找service");
            if (gatt != null) {
                gatt.discoverServices();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            gatt.close();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtils.e("BluetoothProfile.STATE_DISCONNECTED status " + status);
                readClient.status = status;
                // Example: if reconnectCount starts at 0, four error disconnects each reconnect
                // and raise it to 4, and the fifth calls cancelLatch instead.
                if (readClient.reconnectCount >= 4) {
                    readClient.cancelLatch();
                } else {
                    readClient.reconnectCount++;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The new gatt replaces readClient.gatt, and passing gattCallback routes
                        // its events back into these methods.
                        readClient.gatt = readClient.device.connectGatt(readClient.appContext, false, readClient.gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        readClient.gatt = readClient.device.connectGatt(readClient.appContext, false, readClient.gattCallback);
                    }
                }
            } else {
                // A clean disconnect only logs, with no reconnect and no cancelLatch.
                LogUtils.i("BluetoothProfile.STATE_DISCONNECTED status $status");
            }
        } else {
            gatt.close();
        }

    }

    /**
     * Rebuilds frames from notifications. A payloadLength of -1 means a header of headerLength bytes
     * is awaited; any other value is the payload length still expected. Returns when too few bytes
     * are buffered, and the rest waits for the next notification.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (characteristic == null) return;
        // Notifications from other characteristics on this gatt are ignored; the UUID strings are
        // compared case-insensitively.
        if (!characteristic.getUuid().toString().equalsIgnoreCase(readClient.notifyCharUuid)) {
            return;
        }
        byte[] value = characteristic.getValue();
        // Bytes are appended before parsing, so a frame split across notifications is rebuilt from
        // the buffer.
        readClient.dataTransfer.AddData(value, value.length);
        while (readClient.dataTransfer.GetDataLen() > 0) {
            if (readClient.payloadLength == -1) {
                // Example: with headerLength 7 and 5 bytes buffered, nothing is read and the
                // method returns.
                if (readClient.dataTransfer.GetDataLen() >= readClient.headerLength) {
                    readClient.header = new byte[readClient.headerLength];
                    readClient.dataTransfer.ReadMultiData(readClient.header, readClient.header.length);
                    if (Arrays.equals(readClient.headerB, Arrays.copyOf(readClient.header, 5))) {
                        // Big-endian length in bytes 5-6, e.g. 0x00,0x50 gives 80. Only 3..84 is
                        // accepted. Otherwise the header is dropped and the next headerLength bytes
                        // are tried as a header.
                        int payload = ((readClient.header[5] & 0xFF) << 8) | (readClient.header[6] & 0xFF);
                        if (payload >= 3 && payload <= 84) {
                            readClient.payloadLength = payload;
                            readClient.timedOut = true;
                            continue;
                        } else {
                            continue;
                        }
                    } else if (Arrays.equals(readClient.headerA, Arrays.copyOf(readClient.header, 5))) {
                        // The headerA length has no range check, so any value from 0 to 65535 is
                        // taken; a 0 is cleared back to -1 by the payloadLength <= 0 check below.
                        readClient.payloadLength = ((readClient.header[5] & 0xFF) << 8) | (readClient.header[6] & 0xFF);
                        continue;
                    } else if (readClient.header.length == 11 && Arrays.equals(readClient.head_unicom, Arrays.copyOf(readClient.header, 8))) {
                        // This header only applies when headerLength is 11. Its length is
                        // little-endian in bytes 9-10, e.g. 0x10,0x00 gives 16.
                        readClient.payloadLength = ((readClient.header[10] & 0xFF) << 8) | (readClient.header[9] & 0xFF);
                        continue;
                    } else {
                        // The unknown header's bytes are already consumed. The handler gets nulls,
                        // and payloadLength stays -1.
                        readClient.handleDataWithCB(null, null);
                        LogUtils.w("不支持的数据头" + readClient.payloadLength + " " + ByteUtils.formatData(readClient.header));
                    }
                }
                // Reached after an unknown header or when fewer than headerLength bytes are
                // buffered.
                return;
            }
            if (readClient.dataTransfer.GetDataLen() < readClient.payloadLength) {
                return;
            }
            // A zero length from a headerA or unicom header resets to header state but returns, so
            // bytes already buffered behind it wait for the next notification.
            if (readClient.payloadLength <= 0) {
                readClient.payloadLength = -1;
                return;
            }
            byte[] payload = new byte[readClient.payloadLength];
            readClient.dataTransfer.ReadMultiData(payload, readClient.payloadLength);
            // The payload is routed by the kept header, so header must not change
            // between header and payload.
            if (Arrays.equals(readClient.headerB, Arrays.copyOf(readClient.header, 5))) {
                // headerB frames leave the buffer intact, so several headerB frames in one
                // notification are all handled in this loop; timedOut is true only between a
                // headerB header and its payload.
                readClient.timedOut = false;
                readClient.handleData(readClient.header, payload);
                readClient.payloadLength = -1;
            } else if (Arrays.equals(readClient.headerA, Arrays.copyOf(readClient.header, 5))) {
                readClient.handleDataWithCA(payload, readClient.payloadLength);
                readClient.cancelLatch();
                // initBuffer only runs when nothing else is buffered. Otherwise the parser goes back
                // to header state for the remaining bytes.
                if (readClient.dataTransfer.GetDataLen() == 0) {
                    readClient.initBuffer();
                } else {
                    readClient.payloadLength = -1;
                    LogUtils.w("缓冲区有数据，不执行initBuffer");
                }
            } else if (readClient.header.length == 11 && Arrays.equals(readClient.head_unicom, Arrays.copyOf(readClient.header, 8))) {
                readClient.handleUnicomData(readClient.header, payload, readClient.payloadLength);
                readClient.cancelLatch();
                // Unlike the headerA branch, initBuffer runs here even when bytes remain.
                readClient.initBuffer();
            }
        }

    }

    /**
     * Forwards the reported RSSI to the client callback when one is set; status is not checked.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        if (readClient.callback != null) {
            readClient.callback.onKERssiUpdate(rssi);
        }
    }
}
