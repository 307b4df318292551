package com.obtevia.enigma.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.net.SocketConnectCallback;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.MeterActivity;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.io.PumpData;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.testing.Wait;
import com.obtevia.stub.StandInUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The device classes over BluetoothConnection, talking to the stand-in unit. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    /**
     * Records the connection state, completed and incomplete transmits and the last error, and can
     * make the unit garble replies on demand.
     */
    static class Recorder implements DeviceTransmitCallback, SocketConnectCallback {
        boolean connected;
        boolean failedToOpen;
        final List<AbstractDeviceTransmit> completed = new ArrayList<>();
        final List<AbstractDeviceTransmit> inCompleted = new ArrayList<>();
        DeviceTransmitError error;
        StandInUnit noisy;
        /**
         * Starts at -1 so the first status report of a transmit always counts as a new block.
         */
        int lastPercent = -1;

        /**
         * A transmit has finished once it completed, ended incomplete or errored, whichever came
         * first.
         */
        boolean done() {
            return !completed.isEmpty() || !inCompleted.isEmpty() || error != null;
        }

        /**
         * Resets only the outcome fields; connected, failedToOpen, noisy and lastPercent carry
         * over from one run to the next.
         */
        void clear() {
            completed.clear();
            inCompleted.clear();
            error = null;
        }

        public void onCompleted(AbstractDeviceTransmit t) { completed.add(t); }
        public void onInCompleted(AbstractDeviceTransmit t) { inCompleted.add(t); }
        public void onErrored(AbstractDeviceTransmit t, DeviceTransmitError e) { error = e; }
        public void onStatus(AbstractDeviceTransmit t, int percent) {
            // garbles the first reply for each new block
            if (noisy != null && percent != lastPercent) {
                lastPercent = percent;
                // The unit answers the next request with "X", so the transmit has to retry that
                // block.
                noisy.replyNextWith("X");
            }
        }
        public void onIgnoreMode(AbstractDeviceTransmit t) { }
        public void onShutdown(AbstractDeviceTransmit t, boolean reading) { }
        public void onConnecting() { }
        public void onConnected(boolean success) { connected = success; }
        public void onOpenConnection() { }
        public void onFailedToOpenConnection() { failedToOpen = true; }
    }

    private Activity activity;
    private StandInUnit unit;
    private BluetoothConnection link;
    private final Recorder recorder = new Recorder();
    private String socketNo;

    @Before
    public void connect() {
        // The activity is only created, which is enough to give the link and the unit a context.
        activity = Robolectric.buildActivity(MeterActivity.class).create().get();
        unit = StandInUnit.pair(activity);
        link = new BluetoothConnection(activity);
        link.setConnectCallback(recorder);
        // The connection completes in the background, so the test waits for onConnected before
        // checking that the link is open.
        link.connect(link.getDevice(StandInUnit.ADDRESS));
        Wait.until(() -> recorder.connected);
        assertTrue(link.isOpened());
    }

    /**
     * On the first call socketNo is still null; the number the unit hands out is kept for the
     * transmits that follow.
     */
    private RequestConnection handshake(String model, int maxVersion) {
        RequestConnection request = new RequestConnection(new SocketStringTransmit(link), recorder, socketNo,
                new String[] {model}, maxVersion);
        run(request);
        socketNo = request.getConnectionSocketNo();
        return request;
    }

    /**
     * Clears the recorder before starting, so an outcome left over from an earlier transmit cannot
     * end the wait early.
     */
    private void run(AbstractDeviceTransmit transmit) {
        recorder.clear();
        transmit.start();
        Wait.until(recorder::done);
    }

    private InjectionDataModel injectionModel() {
        return new InjectionDataModel(activity, (BaseApplication) activity.getApplication());
    }

    @Test
    public void handshakeKeepsTheSocketNumberAndChecksModelAndVersion() {
        RequestConnection request = handshake("H009", 299);
        assertTrue(recorder.completed.contains(request));
        assertEquals("H009", request.model);
        // Version 2 and minor 10 combine to 210, which is within the maximum of 299.
        assertEquals(210, request.version * 100 + request.minorVersion);
        assertEquals("20240115", request.programDate);
        // the number kept is the session the unit now serves
        run(new StatusReader(new SocketStringTransmit(link), recorder, socketNo));
        assertNull(recorder.error);
        // Any socket number other than the kept one is refused with error type 4.
        run(new StatusReader(new SocketStringTransmit(link), recorder, "00".equals(socketNo) ? "01" : "00"));
        assertEquals(4, recorder.error.getErrorType());

        unit.model = "X009";
        // A unit reporting another model than the one asked for fails with error type 5.
        handshake("H009", 299);
        assertEquals(5, recorder.error.getErrorType());

        unit.model = "H009";
        unit.major = 3;
        // With major version 3 the combined version is at least 300, over the 299 maximum, which
        // fails with error type 6.
        handshake("H009", 299);
        assertEquals(6, recorder.error.getErrorType());
    }

    @Test
    public void statusPollingFillsTheRunningStatus() {
        handshake("H009", 299);
        unit.runningStatus = 0x03;
        unit.engineSpeed = 3000;
        unit.throttle = 503;
        unit.revLimit = 12000;
        unit.injectionRate = 127;
        // The lowest short value, checked to come back unchanged rather than wrapped.
        unit.temperature = -32768;
        StatusReader reader = new StatusReader(new SocketStringTransmit(link), recorder, socketNo);
        run(reader);
        RunningStatusAttribute status = reader.getRunningStatusAttribute();
        assertEquals(3000, status.engineSpeed);
        // A raw throttle of 503 reads back as 50, the same as its scaled value.
        assertEquals(50, status.throttlePosition);
        assertEquals(12000, status.revLimitValue);
        assertEquals(127, status.injiAnalog);
        assertEquals(-32768, status.tempAnalog);
        // With runningStatus 0x03 the engine-run and rev-limit flags are set and the injection
        // sign is not.
        assertTrue(status.engineRun() && status.revLimitSwitch() && !status.injectionSignOn());
        assertEquals(50, status.getScaledThrottlePosition());
        assertEquals(3000, status.getScaledEngineSpeed());
    }

    @Test
    public void aReplySplitAcrossTwoReadsIsGathered() {
        handshake("H009", 299);
        // The unit delivers each reply in two parts, which the transmit must join before parsing.
        unit.splitReplies = true;
        unit.engineSpeed = 4321;
        StatusReader reader = new StatusReader(new SocketStringTransmit(link), recorder, socketNo);
        run(reader);
        assertEquals(4321, reader.getRunningStatusAttribute().engineSpeed);

        // a status reply that comes after the next request was sent is not mixed into its reply
        new StatusReader(new SocketStringTransmit(link), recorder, socketNo).start();
        ModeReader mode = new ModeReader(new SocketStringTransmit(link), recorder, socketNo);
        run(mode);
        assertTrue(recorder.completed.contains(mode));
    }

    @Test
    public void modeIsReadAndWritten() {
        handshake("H009", 299);
        ModeReader reader = new ModeReader(new SocketStringTransmit(link), recorder, socketNo);
        run(reader);
        assertTrue(reader.getModeAttribute().isNowProMode());
        ModeWriter writer = new ModeWriter(new SocketStringTransmit(link), recorder, socketNo);
        writer.setChangeMode(0);
        run(writer);
        assertFalse(writer.getModeAttribute().isEepromProMode());
        assertEquals(0, unit.eepromMode);
    }

    @Test
    public void injectionPumpAndParametersAreRead() {
        handshake("H009", 299);
        // Unit row 20, column 3 holds 24, which the model reads as 12, half the stored value.
        unit.setWord(0x2800 + 2 * (32 * 20 + 3), 24);
        unit.setWord(0x4000 + 2 * 16, 7);
        unit.setWord(0x2000 + 2, 11500);

        InjectionDataModel model = injectionModel();
        InjectionReader injection = new InjectionReader(new SocketStringTransmit(link), recorder, socketNo);
        injection.setInjectionData(model);
        run(injection);
        assertEquals(12, model.getInjecton(100, 1500));
        // a read that needs one retry in each block still ends complete
        recorder.noisy = unit;
        InjectionReader noisy = new InjectionReader(new SocketStringTransmit(link), recorder, socketNo);
        noisy.setInjectionData(injectionModel());
        run(noisy);
        recorder.noisy = null;
        assertTrue(recorder.completed.contains(noisy));

        PumpData pump = new PumpData();
        PumpReader pumpReader = new PumpReader(new SocketStringTransmit(link), recorder, socketNo);
        pumpReader.setPump(pump);
        run(pumpReader);
        // Pump quantity 0 comes from word 0x4000 + 2 * 16, the same place the pump screen writes
        // it.
        assertEquals(7, pump.getQuantity(0));

        ParameterReader parameters = new ParameterReader(new SocketStringTransmit(link), recorder, socketNo);
        parameters.setParameters(new DeviceParameters());
        run(parameters);
        // The rev limit is read from word 0x2000 + 2.
        assertEquals(11500, parameters.getParameters().getRevLimit());
    }

    @Test
    public void aWriteIsVerifiedAndADifferenceIsFound() {
        handshake("H009", 299);
        InjectionDataModel model = injectionModel();
        // The value -40 lands in unit row 10, column 14, where it is stored doubled as -80.
        model.setInjection(-40, 50, 7000);
        model.setTitle("street");
        InjectionWriter writer = new InjectionWriter(new SocketStringTransmit(link), recorder, socketNo);
        writer.setInjectionData(model);
        run(writer);
        assertTrue(recorder.completed.contains(writer));
        assertEquals(-80, unit.word(0x2800 + 2 * (32 * 10 + 14)));

        // The saved time reported by the unit after the write is copied into the model before the
        // verification.
        model.setSavedTime(writer.getDeviceData().getDeviceSavedTime());
        InjectionVerifyer verifyer = new InjectionVerifyer(new SocketStringTransmit(link), recorder, socketNo);
        verifyer.setInjectionData(model, true);
        run(verifyer);
        assertTrue(recorder.completed.contains(verifyer));

        // Changing one word in the map block after the write makes the next verification end
        // incomplete, not errored.
        unit.setWord(0x2800 + 2 * 5, 2);
        verifyer = new InjectionVerifyer(new SocketStringTransmit(link), recorder, socketNo);
        verifyer.setInjectionData(model, false);
        run(verifyer);
        assertTrue(recorder.inCompleted.contains(verifyer));
    }

    @Test
    public void errorRepliesEndTheExchange() {
        handshake("H009", 299);
        // The scripted reply E1 ends the status read with error type 4, and E2 ends the mode read
        // with error type 3.
        unit.replyNextWith("E1");
        run(new StatusReader(new SocketStringTransmit(link), recorder, socketNo));
        assertEquals(4, recorder.error.getErrorType());
        unit.replyNextWith("E2");
        run(new ModeReader(new SocketStringTransmit(link), recorder, socketNo));
        assertEquals(3, recorder.error.getErrorType());

        // an initialise reply for another address, again and again, ends the write there
        unit.replyNextWith("I9999", "I9999", "I9999", "I9999");
        ParameterWriter writer = new ParameterWriter(new SocketStringTransmit(link), recorder, socketNo);
        writer.setParameters(new DeviceParameters());
        run(writer);
        assertEquals(2, recorder.error.getErrorType());
        Wait.until(() -> unit.commands.size() > 0);
        for (String command : unit.commands) {
            // The write stopped at that point, so no command starting with "b" may have reached
            // the unit.
            assertFalse(command, command.startsWith("b"));
        }
    }

    @Test
    public void disconnectReleasesTheSessionAndClosesTheLink() {
        handshake("H009", 299);
        new RequestDisconnection(new SocketStringTransmit(link), recorder, socketNo).start();
        // The disconnection request is sent on the kept socket number as "q" followed by that
        // number.
        Wait.until(() -> unit.commands.contains("q" + socketNo));
        link.disconnect();
        // A second disconnect on a link that is already closed must not raise or report an error.
        link.disconnect();
        Wait.until(() -> true);
        assertFalse(link.isOpened());
        // Neither the release request nor the closing of the link reported an error.
        assertNull(recorder.error);
    }
}
