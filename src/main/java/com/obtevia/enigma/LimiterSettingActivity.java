/*
 * Lets the user view and edit a device's limiter settings, with optional pit-in limit, idle
 * adjust, loopback/closed-loop, VVA switch and cooling fan temperature, over the connection
 * returned by getBluetoothConnection. The field cmdTargetBlutooth records whether the next ready
 * connection should read, write or verify, and onRequestConnectionRecieved acts on it. Transmit
 * objects report back through onCompleted, onInCompleted and onErrored, which route by transmit
 * type. A successful write always chains into a verify, and a finished read or verify starts a
 * one-shot timer that reads device status. Edit fields show values divided by 100, or by 10 for
 * the fan temperature, while DeviceParameters holds the full-scale values.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.ParameterVerifyer;
import com.obtevia.enigma.device.ParameterWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen whose widgets mirror the DeviceParameters held through getDeviceParameters. A null value
 * means nothing has been read yet, so inputs stay disabled and a status reply triggers a parameter
 * read instead.
 */
public class LimiterSettingActivity extends AbstractActivity {
	private static final String LOG_TAG = "LimiterSettingActivity";
	Handler mHandler = new Handler();
	/**
	 * Holds the pending status-read timer, or null. Read, verify and the pre-write step cancel it
	 * and set it to null, so a status poll cannot run during those transfers. onStatusRead also
	 * treats null as "do not reschedule".
	 */
	Timer timer;
	/**
	 * Delay in milliseconds before the scheduled status read when scheduleToReadDeviceStatus is
	 * called with false.
	 */
	private static final int TIMER_PERIOD = 5000;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.limiter_setting);
        
        this.getSupportActionBar().setTitle(R.string.title_limiter_setting);
        
        // The On and Off boxes share onChangeLimiterCut, which makes the pair act like two radio
        // buttons.
        CheckBox limiterCutOnCheckBox = (CheckBox)findViewById(R.id.limiterCutOnCheckBox);
        limiterCutOnCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LimiterSettingActivity.this.onChangeLimiterCut((CheckBox)buttonView, isChecked);
			}
        });
        CheckBox limiterCutOffCheckBox = (CheckBox)findViewById(R.id.limiterCutOffCheckBox);
        limiterCutOffCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LimiterSettingActivity.this.onChangeLimiterCut((CheckBox)buttonView, isChecked);
			}
        });
        
        // Saving validates the inputs first and then connects. The actual write happens only after
        // the connection reports ready.
        Button writeButton = (Button)findViewById(R.id.saveLimiterCutButton);
        writeButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				LimiterSettingActivity.this.prepareWritingParameters();
			}
        });
        
        // Enables every input at first. onResume disables them again through
        // updateToDiscounetedStatus when no parameters are cached.
        showAlertNotLoading(false);
        
        // When hidden, both pit-in areas use GONE, and their checkbox listeners below are attached
        // only when the areas are shown.
        findViewById(R.id.pitInLimiterArea).setVisibility(this.showPitInLimit() ? View.VISIBLE : View.GONE);
        findViewById(R.id.pitInLimitArea).setVisibility(this.showPitInLimit() ? View.VISIBLE : View.GONE);
        if (this.showPitInLimit()) {
            CheckBox pitInLimiterOnCheckBox = (CheckBox)findViewById(R.id.pitInLimiterOnCheckBox);
            pitInLimiterOnCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LimiterSettingActivity.this.onChangePitInLimiter((CheckBox)buttonView, isChecked);
                }
            });
            CheckBox pitInLimiterOffCheckBox = (CheckBox)findViewById(R.id.pitInLimiterOffCheckBox);
            pitInLimiterOffCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LimiterSettingActivity.this.onChangePitInLimiter((CheckBox)buttonView, isChecked);
                }
            });
        }
        
        findViewById(R.id.idleAdjustArea).setVisibility(this.showReplacer() ? View.VISIBLE : View.GONE);
        TextView idleAdjustText = (TextView)findViewById(R.id.idleAdjustText);
        // The same area is labelled either as idle sync or as idle adjust, depending on
        // showReplacerSync.
        idleAdjustText.setText(this.showReplacerSync() ? R.string.name_idle_sync : R.string.name_idle_adjust);
        
        // The caution view starts hidden. The text watcher is installed only when a positive RPM
        // warning threshold exists, so without one typing never shows it.
        findViewById(R.id.limiterValueAlertView).setVisibility(View.INVISIBLE);
        if (this.getRPMWarning() > 0) {
            TextView msgText = (TextView)findViewById(R.id.limiterValueAlertView);
            msgText.setText(this.getString(R.string.message_caution_ecu_error, this.getRPMWarning()));
            EditText revLimitEditText = (EditText)findViewById(R.id.revLimitEditText);
            revLimitEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Converts typed hundreds to full scale, e.g. "95" becomes 9500, before
                        // comparing with the warning threshold. Empty or non-numeric text throws
                        // NumberFormatException, which is swallowed, so the caution view keeps its
                        // last state.
                        int revLimit = Integer.valueOf(s.toString()).intValue() * 100;
                        LimiterSettingActivity.this.showCoutionECUError(revLimit);
                    } catch (NumberFormatException e) {
                        
                    }
                }
                
            });
        }
        findViewById(R.id.loopbackArea).setVisibility(this.showLoopback() ? View.VISIBLE : View.GONE);
        RadioGroup loopbackFunctionRadioGroup = (RadioGroup)this.findViewById(R.id.loopbackFunctionRadioGroup);
        // The change listener is attached only after this call, so this initial check does not run
        // onChangeLoopbackFunction. The closed-loop area is hidden explicitly on the next line
        // instead.
        loopbackFunctionRadioGroup.check(0);
        findViewById(R.id.closedloopArea).setVisibility(View.INVISIBLE);
        findViewById(R.id.vvaArea).setVisibility(this.showVVA() ? View.VISIBLE : View.GONE);
        loopbackFunctionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup Group, int checkedId) {
                LimiterSettingActivity.this.onChangeLoopbackFunction(Group, checkedId);
            }
        });
        findViewById(R.id.coolingFanTempArea).setVisibility(this.showCoolingFanTemp() ? View.VISIBLE : View.GONE);
        TextView coolingFanTempTitle = (TextView)findViewById(R.id.coolingFanTempTitle);
        // The title shows the initial fan temperature divided by 10, e.g. 950 is shown as 95.
        coolingFanTempTitle.setText(this.getString(R.string.name_cooling_fan_temp,this.getInitCoolingFanTemp() / 10));
    }


    @Override
    public void onResume() {
        super.onResume();
        BaseApplication app = (BaseApplication)getApplication();
        this.setBarTitle(this.getString(R.string.title_limiter_setting));

        // The save button's visibility depends only on whether a connection object exists.
        // showConnectionStatus later narrows this to an open connection.
        findViewById(R.id.saveLimiterCutButton).
            setVisibility(this.getBluetoothConnection() != null ? View.VISIBLE : View.INVISIBLE);
        
        ((CheckBox)findViewById(R.id.limiterCutOffCheckBox)).setChecked(true);
        ((CheckBox)findViewById(R.id.pitInLimiterOffCheckBox)).setChecked(true);
        // Both Off boxes were just checked. In the cached branch, checking an On box fires the
        // paired listener, which unchecks its Off box, so each pair ends with exactly one box
        // checked.
        if (this.getDeviceParameters() == null) {
            // Drops any stale state and disables the inputs until a read fills them.
            this.updateToDiscounetedStatus();
             Logger.v(LOG_TAG, "connect to device");
            // With a connection already open, the read runs at once. Otherwise connectDevice
            // reconnects with the read target set.
            if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
                // Parameters are unknown, so the next dispatch through onRequestConnectionRecieved
                // must be a read.
                cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
                executeDeviceCmd();
                this.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                this.connectDevice();
            }
        } else {
            // Restores the cached values, e.g. revLimit 9500 is shown as "95", and 0 or less shows
            // an empty field. This includes any edits saved by onPause.
            DeviceParameters params = this.getDeviceParameters();
            ((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).setChecked(params.isLimiterCut());
            ((EditText)findViewById(R.id.revLimitEditText)).setText(params.getRevLimit() > 0 ? String.valueOf(params.getRevLimit() / 100) : "");
            ((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).setChecked(params.isPitInLimitter());
            ((EditText)findViewById(R.id.pitInLimitEditText)).setText(params.getPitInLimit() > 0 ? String.valueOf(params.getPitInLimit() / 100) : "");
            ((EditText)findViewById(R.id.vvaSwitchEditText)).setText(params.getVVASwitch() > 0 ? String.valueOf(params.getVVASwitch() / 100) : "");
            ((EditText)findViewById(R.id.coolingFanTempEditText)).
            	setText(params.getCoolingFanTemp() > 0 ? String.valueOf(params.getCoolingFanTemp() / 10) : "");
          // Receives the full-scale value, because showCoutionECUError compares against the
          // full-scale warning threshold.
          this.showCoutionECUError(params.getRevLimit());
          this.showAlertNotLoading(false);
        }
    }


    @Override
    public void onPause() {
        // Marks the screen paused. The completion handlers call isPaused() before scheduling
        // another status read.
        this.setPaused(true);
        
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        // Saves the limiter checkbox and the typed rev limit into the cached parameters so
        // onResume can restore them. Unparsable text leaves the previous revLimit in place, and no
        // range check is done here.
        Integer revLimit = null;
        try {
            String strMax = ((EditText)findViewById(R.id.revLimitEditText)).getText().toString();
            revLimit = Integer.valueOf(strMax).intValue() * 100;
        } catch (NumberFormatException e) {
            
        }
        if (this.getDeviceParameters() != null) {
            this.getDeviceParameters().setLimiterCut(((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).isChecked());
            if (revLimit != null)
                this.getDeviceParameters().setRevLimit(revLimit);
        }

        super.onPause();
    }

    @Override
    protected void addSettingMenuItem(SubMenu subMenu) {
    	super.addSettingMenuItem(subMenu);

        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem item = subMenu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            switch (item.getItemId()) {
                case R.id.action_limiter_setting:
                    item.setTitle(R.string.action_limiter_setting);
                    item.setEnabled(false);
                    break;
                case R.id.action_pump:
                    item.setTitle(R.string.action_pump);
                    item.setEnabled(true);
                    break;
                case R.id.action_tps_setting:
                    item.setTitle(R.string.action_tps_setting);
                    item.setEnabled(true);
                    break;
            	default:
            		break;
            }
        }
    }

    @Override
    protected void showDeviceList() {
        // The connection started here ends in a fresh parameter read.
        if (this.getBluetoothConnection() != null)
            this.getBluetoothConnection().disconnect();
        // Clears the current device before starting a new connection, so the connection is not
        // made to the previous device.
        this.setCurrentDevice(null);
        cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
        this.startConnectingToDevice();
    }
    
    @Override
    protected void connectDevice() {
        // Disconnects first, then sets the read target. onResume and alertAndReload both reach a
        // fresh parameter read through this path.
        this.disconnectDevice();
        cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
        this.startConnectingToDevice();
    }
    
    protected void addOptionMenuItem(SubMenu subMenu) {
        super.addOptionMenuItem(subMenu);
        // The literal titles are placeholders; the loop below replaces them with string resources.
        // Orders 13 and 14 keep connect before disconnect.
        subMenu.add(Menu.FIRST, R.id.action_connect_device, 13, "device_list");
        subMenu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");

        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem item = subMenu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            switch (item.getItemId()) {
                case R.id.action_connect_device:
                    item.setTitle(R.string.action_connect_device);
                    item.setEnabled(true);
                    break;
                case R.id.action_disconnect_device:
                    item.setTitle(R.string.action_disconnect_device);
                    item.setEnabled(true);
                    break;
            }
        }
    }

    protected void showConnectionStatus() {
        super.showConnectionStatus();
        this.findViewById(R.id.saveLimiterCutButton).setVisibility(View.VISIBLE);
        // This overrides the VISIBLE set just above: the button stays visible only while a
        // connection exists and is open.
        findViewById(R.id.saveLimiterCutButton).
            setVisibility((this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) ? View.VISIBLE : View.INVISIBLE);
        
        // Inputs are disabled and the alert is shown whenever there is no open connection.
        showAlertNotLoading((this.getBluetoothConnection() == null || !this.getBluetoothConnection().isOpened()));
        
    }
 
    @Override
    public void onConnected(boolean isAlreadyConnected) {
        super.onConnected(isAlreadyConnected);
        // Keeps the screen on while connected. onErrored and disconnectDevice clear the flag.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);;
    }

    @Override
    public void onCompleted(AbstractDeviceTransmit transmit) {
        Logger.v(LOG_TAG, "onComplete!!");
        super.onCompleted(transmit);
        
        if (transmit instanceof RequestConnection) {
            Logger.v(LOG_TAG, "onComplete 1 !!");
            RequestConnection request = (RequestConnection)transmit;
            this.onRequestConnectionRecieved();
        } else if (transmit instanceof StatusReader) {
            Logger.v(LOG_TAG, "onComplete StatusReader !!");
            if (this.getDeviceParameters() == null)
                this.readParameters();
            else
                this.onStatusRead((StatusReader)transmit);
        } else if (transmit instanceof ParameterReader) {
            Logger.v(LOG_TAG, "onComplete 2 !!");
            this.unfixScreenOrientation();
            
            this.onParametersRead((ParameterReader)transmit);
            
            if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened())
                 this.isPaused();
                
        } else if (transmit instanceof ParameterWriter) {
            this.unfixScreenOrientation();
            this.onParameterWrite((ParameterWriter)transmit);
            if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened())
                this.isPaused();
        } else if (transmit instanceof ParameterVerifyer) {
            this.unfixScreenOrientation();
            this.onParameterVerify((ParameterVerifyer)transmit, true);
            if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened())
                this.isPaused();
        } else {
            super.onCompleted(transmit);
        }
    }

    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit) {
        Logger.v(LOG_TAG, "onComplete!!");
        super.onCompleted(transmit);
        
        if (transmit instanceof RequestConnection) {
            Logger.v(LOG_TAG, "onComplete 1 !!");
            RequestConnection request = (RequestConnection)transmit;
            this.onRequestConnectionRecieved();
        } else if (transmit instanceof StatusReader) {
            Logger.v(LOG_TAG, "onComplete StatusReader !!");
            if (this.getDeviceParameters() == null)
                this.readParameters();
            else
                this.onStatusRead((StatusReader)transmit);
        } else if (transmit instanceof ParameterReader) {
            Logger.v(LOG_TAG, "onComplete 2 !!");
            this.unfixScreenOrientation();
            
            this.onParametersRead((ParameterReader)transmit);
            
            if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened())
                 this.isPaused();
                
        } else if (transmit instanceof ParameterWriter) {
            this.unfixScreenOrientation();
            this.onParameterWrite((ParameterWriter)transmit);
            if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened())
                this.isPaused();
        } else if (transmit instanceof ParameterVerifyer) {
            this.unfixScreenOrientation();
            this.onParameterVerify((ParameterVerifyer)transmit, false);
            if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened())
                this.isPaused();
        } else {
            super.onCompleted(transmit);
        }
    }

    @Override
    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
        super.onErrored(transmit, error);
        this.updateToDiscounetedStatus();
        if (transmit instanceof ParameterReader) {
            ((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).setChecked(false);
            ((EditText)findViewById(R.id.revLimitEditText)).setText("");
        }
        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);;
    }
    
    @Override
    public void onStatus(AbstractDeviceTransmit transmit, int percentage) {
        // Forwards the transfer percentage to the progress display started by
        // showHorizontalProgress.
        this.valueProgress(percentage);
    }

    @Override
    public void onFailedToOpenConnection() {
        Logger.v(LOG_TAG, "onFailedToOpenConnection");
        this.updateToDiscounetedStatus();
        super.onFailedToOpenConnection();
    }

    @Override
    protected void disconnectDevice() {
        super.disconnectDevice();
        // The keep-screen-on flag set when connecting is released with the connection.
        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);;
    }
    
    /**
     * Does nothing unless the connection is open. When it is open, the pending command runs now
     * and the target is reset to 0, so a later RequestConnection completion runs nothing. For
     * example, onResume sets the read target, this runs readParameters, and the target becomes 0.
     */
    protected void executeDeviceCmd() {
        if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
            this.onRequestConnectionRecieved();
            this.cmdTargetBlutooth = 0;
        }
    }

    private void onRequestConnectionRecieved() {
        // Visibility is rechecked here because showReplacer may give a different answer once a
        // connection is established.
        this.findViewById(R.id.idleAdjustArea).
            setVisibility(this.showReplacer() ? View.VISIBLE : View.GONE);
        // Target values other than read, write and verify, including 0 after executeDeviceCmd,
        // fall through without sending anything.
        if (this.cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS)
            this.readParameters();
        else if (this.cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PARAMETERS)
            this.writeParameters();
        else if (this.cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PARAMETERS)
            this.verifyParameters();
    }

    /**
     * A status reply only refreshes the connection display. Polling continues only while not
     * paused and a timer still exists, so the paths that null the timer stop the loop.
     */
    private void onStatusRead(StatusReader reader) {
        Logger.v(LOG_TAG, "onStatusRead");
        this.showAlertNotLoading(false);
        this.showConnectionStatus();
        
        if (!this.isPaused() && this.timer != null)
            this.scheduleToReadDeviceStatus(false);
    }

    /**
     * Copies a freshly read parameter set into the widgets and caches it. Rev-type values are
     * shown divided by 100, and 0 or less is shown as empty.
     */
    private void onParametersRead(ParameterReader reader) {
        this.hideProgress();
        Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
        DeviceParameters params = reader.getParameters();
        ((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).setChecked(params.isLimiterCut());
        ((EditText)findViewById(R.id.revLimitEditText)).setText(params.getRevLimit() > 0 ? String.valueOf(params.getRevLimit() / 100) : "");
        ((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).setChecked(params.isPitInLimitter());
        ((EditText)findViewById(R.id.pitInLimitEditText)).setText(params.getPitInLimit() > 0 ? String.valueOf(params.getPitInLimit() / 100) : "");
        ((EditText)findViewById(R.id.vvaSwitchEditText)).setText(params.getVVASwitch() > 0 ? String.valueOf(params.getVVASwitch() / 100) : "");
        this.showCoutionECUError(params.getRevLimit());

        Integer idle = params.getIdleAdjust();
        // Values outside -100..100 are reset to 0 rather than clamped to the nearest edge. The
        // SeekBar runs 0..200 with 100 as zero, e.g. -20 becomes progress 80.
        if (idle > 100) idle = 0;
        if (idle < -100) idle = 0;
        ((SeekBar)findViewById(R.id.idle_adjust)).setProgress(idle + 100);

        if (this.showLoopback()) {
            // Device codes map as 1 to control and 2 to stop; any other value shows normal. Only
            // control reveals the closed-loop slider.
            Integer value = params.getLoopbackSwitch();
            int id = R.id.radio_normal;
            switch (value) {
            case 1:
                id = R.id.radio_control;
                break;
            case 2:
                id = R.id.radio_stop;
                break;
            default:
                id = R.id.radio_normal;
                break;
            }
            ((RadioGroup)this.findViewById(R.id.loopbackFunctionRadioGroup)).check(id);
            
            if (id == R.id.radio_control)
                this.findViewById(R.id.closedloopArea).setVisibility(View.VISIBLE);
            else
                this.findViewById(R.id.closedloopArea).setVisibility(View.INVISIBLE);
            
            // Uses the same -100..100 rule as idle adjust: out-of-range values become 0, then
            // shift by 100 for the SeekBar.
            value = params.getClosedLoopAdjust();
            if (value > 100) value = 0;
            if (value < -100) value = 0;
            ((SeekBar)findViewById(R.id.closedloop)).setProgress(value + 100);
        }
        
        if (this.showCoolingFanTemp()) {
            ((EditText)findViewById(R.id.coolingFanTempEditText)).
                setText(params.getCoolingFanTemp() > 0 ?
                        String.valueOf(params.getCoolingFanTemp() / 10) : "");
       }
        
        // Once cached, the parameters are no longer null, so later StatusReader replies go to
        // onStatusRead instead of triggering another read.
        this.setDeviceParameters(params);
        
        this.showAlertNotLoading(false);
        this.showConnectionStatus();

        this.unfixScreenOrientation();
        
        // Starts status polling after TIMER_PERIOD unless the screen has been paused.
        if (!this.isPaused())
             this.scheduleToReadDeviceStatus(false);
    }

    private void onParameterWrite(ParameterWriter writer) {
        // A write is never reported as finished on its own. It always goes on to a verify, which
        // reads back the same cached parameter object.
        this.hideProgress();
        Logger.v(LOG_TAG, "onComplete - onCompleted writing to device.");
        this.showAlertNotLoading(false);
        this.verifyParameters();
    }
 
    /**
     * Shows a summary after a verify. On success the message uses the verifier's parameters, with
     * rev, pit-in and VVA values at full scale and the fan temperature divided by 10 (e.g. 950
     * shows as 95). Sections are added only for features that are shown. Either dialog releases
     * the orientation lock when dismissed.
     */
    private void onParameterVerify(ParameterVerifyer verifyer, boolean success) {
         this.hideProgress();
         this.showAlertNotLoading(false);
         this.showConnectionStatus();
         if (success) {
             Logger.v(LOG_TAG, "onComplete - onCompleted Verifying to device.");
             DeviceParameters params = verifyer.getParameters();           
             String msg = "";
             if (params.isLimiterCut())
                 msg = this.getString(R.string.message_notice_write_limiter_on_completed, params.getRevLimit());
             else
                 msg = this.getString(R.string.message_notice_write_limiter_off_completed, params.getRevLimit());
             if (this.showPitInLimit())
                 if (params.isPitInLimitter())
                     msg += "\n" + this.getString(R.string.message_notice_write_pitin_limiter_on_completed, params.getPitInLimit());
                 else
                     msg += "\n" + this.getString(R.string.message_notice_write_pitin_limiter_off_completed, params.getPitInLimit());
             if (this.showVVA())
                 msg += "\n" + this.getString(R.string.message_notice_write_vva_switch_completed, params.getVVASwitch());
             
             if (this.showCoolingFanTemp())
                 msg += "\n" + this.getString(R.string.message_notice_write_cooling_fan_temp_completed, 
                		 params.getCoolingFanTemp() / 10);

             notice(msg, new OnDismissListener() {
                 @Override
                 public void onDismiss(DialogInterface dialog) {
                    LimiterSettingActivity.this.unfixScreenOrientation();
                 }
             
             });
         } else {
             Logger.v(LOG_TAG, "onInCompleted verifying from device.");
             String msg = this.getString(R.string.message_error_verify);

             notice(msg, new OnDismissListener() {
                 @Override
                 public void onDismiss(DialogInterface dialog) {
                    LimiterSettingActivity.this.unfixScreenOrientation();
                 }
             
             });
         }
          
          // Polling resumes after both success and failure, unless paused.
          if (!this.isPaused())
                this.scheduleToReadDeviceStatus(false);
     }
    private void readParameters() {
        // Stops polling so no status read overlaps the parameter read.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.showHorizontalProgress(this.getString(R.string.message_progress_read_from_device));
        SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
        ParameterReader reader = new ParameterReader(transmit, this, this.getConnectionSocketNo());
        // The reader fills a new, empty parameter object. onParametersRead then caches it,
        // replacing any previous parameters.
        reader.setParameters(new DeviceParameters());
        Logger.v(LOG_TAG, "onComplete - ParameterReader start");
        reader.start();
    }

    private void prepareWritingParameters() {
        // On a validation error the limiter On box is unchecked, which checks Off through the
        // paired listener. The alert is then shown, and no connection is attempted.
        String msg = this.validate();
        if (msg != null) {
            ((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).setChecked(false);
            this.alert(msg);
            return;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        // CMD_BLUETOOTH_WRITE_PARAMETERS makes onRequestConnectionRecieved call writeParameters once
        // the connection is ready; validation has already passed at this point.
        this.cmdTargetBlutooth = CMD_BLUETOOTH_WRITE_PARAMETERS;
        this.startConnectingToDevice();
    }
    /**
     * Copies each shown widget into the cached parameters, which must be non-null, and then starts
     * the write. A field that fails to parse keeps its previous value; e.g. pit-in "60" is stored
     * as 6000.
     */
    private void writeParameters() {
        SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
        ParameterWriter writer = new ParameterWriter(transmit, this, this.getConnectionSocketNo());
        Integer revLimit = null;
        try {
            String strMax = ((EditText)findViewById(R.id.revLimitEditText)).getText().toString();
            revLimit = Integer.valueOf(strMax).intValue() * 100;
        } catch (NumberFormatException e) {
            
        }
        this.getDeviceParameters().setLimiterCut(((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).isChecked());
        if (revLimit != null)
            this.getDeviceParameters().setRevLimit(revLimit);
        
        if (this.showPitInLimit()) {
            Integer pitInLimit = null;
            try {
                pitInLimit = Integer.valueOf(((EditText)findViewById(R.id.pitInLimitEditText)).getText().toString()) * 100;
            } catch (NumberFormatException e) {
                
            }
            this.getDeviceParameters().setPitInLimitter(((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).isChecked());
            if (pitInLimit != null)
                this.getDeviceParameters().setPitInLimit(pitInLimit);
        }
        
        if(this.showReplacer()) {
        	Integer idle = null;
            try {
            	// SeekBar progress 0..200 maps back to -100..100, e.g. progress 130 becomes 30.
            	// The clamps keep the value in range.
            	idle = Integer.valueOf(((SeekBar)findViewById(R.id.idle_adjust)).getProgress()) - 100;
                if (idle > 100) idle = 100;
                if (idle < -100) idle = -100;
            } catch (NumberFormatException e) {
                
            }
            if (idle != null)
                this.getDeviceParameters().setIdleAdjust(idle);
        }

        if(this.showVVA()) {
            Integer vvaSwitch = null;
            try {
            	vvaSwitch = Integer.valueOf(((EditText)findViewById(R.id.vvaSwitchEditText)).getText().toString()) * 100;
            } catch (NumberFormatException e) {
                
            }
            if (vvaSwitch != null)
                this.getDeviceParameters().setVVASwitch(vvaSwitch);
        }
        // The checked radio button maps back to a device code: control is 1, stop is 2, anything
        // else is 0. The closed-loop adjust is written even when that slider is hidden.
        if (this.showLoopback()) {
            int id = ((RadioGroup)this.findViewById(R.id.loopbackFunctionRadioGroup)).getCheckedRadioButtonId();
            switch (id) {
            case R.id.radio_control:
                this.getDeviceParameters().setLoopbackSwitch(1);
                break;
            case R.id.radio_stop:
                this.getDeviceParameters().setLoopbackSwitch(2);
                break;
            default:
                this.getDeviceParameters().setLoopbackSwitch(0);
                break;
            }
            Integer closedLoopAdjust = null;
            try {
                closedLoopAdjust = Integer.valueOf(((SeekBar)findViewById(R.id.closedloop)).getProgress()) - 100;
                if (closedLoopAdjust > 100) closedLoopAdjust = 100;
                if (closedLoopAdjust < -100) closedLoopAdjust = -100;
            } catch (NumberFormatException e) {
                
            }
            if (closedLoopAdjust != null)
                this.getDeviceParameters().setClosedLoopAdjust(closedLoopAdjust);
        }
        
        if(this.showCoolingFanTemp()) {
            Integer coolingFanTemp = null;
            try {
            	// The fan temperature is scaled by 10, not 100, e.g. "95" is stored as 950.
            	coolingFanTemp = Integer.valueOf(((EditText)findViewById(R.id.coolingFanTempEditText)).getText().toString()) * 10;
            } catch (NumberFormatException e) {
                
            }
            if (coolingFanTemp != null)
                this.getDeviceParameters().setCoolingFanTemp(coolingFanTemp);
        }
        // These three values come from the activity's getters and are set on every write, whatever
        // the visible areas.
        this.getDeviceParameters().setSubFullSWRpm(this.getSubFullSWRpm());
        this.getDeviceParameters().setSubFullSWHis(this.getSubFullSWHis());
        this.getDeviceParameters().setNoRevLimitHis(this.getNoRevLimitHis());

        this.showHorizontalProgress(this.getString(R.string.message_progress_write_to_device));
        
        writer.setParameters(this.getDeviceParameters());
        Logger.v(LOG_TAG, "onComplete - ParameterWriter start");
        // The orientation stays fixed during the transfer. The write and verify completions, or
        // the verify dialog's dismissal, release it.
        this.fixScreenOrientation();
        writer.start();
    }
    private void verifyParameters() {
        // Stops polling so no status read overlaps the verify.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.showHorizontalProgress(this.getString(R.string.message_progress_verify_from_device));
        SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
        ParameterVerifyer verifyer = new ParameterVerifyer(transmit, this, this.getConnectionSocketNo());
        // Verifies against the same cached object that writeParameters just filled.
        verifyer.setParameters(this.getDeviceParameters());
        Logger.v(LOG_TAG, "onComplete - ParameterVerifyer start");
        verifyer.start();
    }
 
    /**
     * Keeps exactly one box of the pair checked. The equality test stops the listener loop:
     * checking On makes Off false, and Off's own callback then finds On already opposite and does
     * nothing.
     */
    private void onChangeLimiterCut(CheckBox checkBox, boolean isChecked) {
        CheckBox limiterCutOnCheckBox = (CheckBox)findViewById(R.id.limiterCutOnCheckBox);
        CheckBox limiterCutOffCheckBox = (CheckBox)findViewById(R.id.limiterCutOffCheckBox);
        
        if (checkBox == limiterCutOnCheckBox) {
            if (limiterCutOffCheckBox.isChecked() == isChecked)
                limiterCutOffCheckBox.setChecked(!isChecked);
        } else {
            if (limiterCutOnCheckBox.isChecked() == isChecked)
                limiterCutOnCheckBox.setChecked(!isChecked);
        }
    }

    /**
     * Same pairing rule as onChangeLimiterCut, applied to the pit-in limiter boxes.
     */
    private void onChangePitInLimiter(CheckBox checkBox, boolean isChecked) {
        CheckBox pitInLimiterOnCheckBox = (CheckBox)findViewById(R.id.pitInLimiterOnCheckBox);
        CheckBox pitInLimiterOffCheckBox = (CheckBox)findViewById(R.id.pitInLimiterOffCheckBox);
        
        if (checkBox == pitInLimiterOnCheckBox) {
            if (pitInLimiterOffCheckBox.isChecked() == isChecked)
                pitInLimiterOffCheckBox.setChecked(!isChecked);
        } else {
            if (pitInLimiterOnCheckBox.isChecked() == isChecked)
                pitInLimiterOnCheckBox.setChecked(!isChecked);
        }
    }
 
    private void onChangeLoopbackFunction(RadioGroup Group, int checkedId) {
        // The closed-loop slider is visible only while the control option is selected.
        if (checkedId == R.id.radio_control)
            this.findViewById(R.id.closedloopArea).setVisibility(View.VISIBLE);
        else
            this.findViewById(R.id.closedloopArea).setVisibility(View.INVISIBLE);
    }
    /**
     * Returns the first error message found, or null. With the limiter On, a rev limit is required
     * and must pass isValidRevLimit; with it Off, an empty field is allowed but a typed value is
     * still range-checked. For example, "95" is checked as 9500.
     */
    private String validate() {
        boolean checked = ((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).isChecked();
        Integer revLimit = null;
        try {
            String strMax = ((EditText)findViewById(R.id.revLimitEditText)).getText().toString();
            revLimit = Integer.valueOf(strMax).intValue() * 100;
        } catch (NumberFormatException e) {
        }
        int maxRevLimit = DeviceParameters.maxRevLimit();
        int minRevLimit = this.getMinRevLimit();
        
        String message = null;
        if (checked) {
            if (revLimit == null || !DeviceParameters.isValidRevLimit(revLimit.intValue(), maxRevLimit, minRevLimit))
                message = this.getString(R.string.message_alert_outof_rev_limit,minRevLimit,maxRevLimit);
        } else {
            if (revLimit != null && !DeviceParameters.isValidRevLimit(revLimit.intValue(), maxRevLimit, minRevLimit))
                message = this.getString(R.string.message_alert_outof_rev_limit_when_off,minRevLimit,maxRevLimit);
        }

        if (message != null)
            return message;

        // The bound variables are reused for the pit-in range. The rule is the same: required when
        // On, and checked only if typed when Off.
        if (this.showPitInLimit()) {
            maxRevLimit = this.getMaxPitInLimit();
            minRevLimit = this.getMinPitInLimit();
            
            checked = ((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).isChecked();
            revLimit = null;
            try {
                String strMax = ((EditText)findViewById(R.id.pitInLimitEditText)).getText().toString();
                revLimit = Integer.valueOf(strMax).intValue() * 100;
            } catch (NumberFormatException e) {
            }
            if (checked) {
                if (revLimit == null || !DeviceParameters.isValidPitInLimit(revLimit.intValue(), maxRevLimit, minRevLimit))
                    message = this.getString(R.string.message_alert_outof_pit_in_limit,minRevLimit,maxRevLimit);
            } else {
                if (revLimit != null && !DeviceParameters.isValidPitInLimit(revLimit.intValue(), maxRevLimit, minRevLimit))
                    message = this.getString(R.string.message_alert_outof_pit_in_limit_when_off,minRevLimit,maxRevLimit);
            }
        }
        if (message != null)
            return message;
        
        // When shown, the VVA value is always required and must lie within the min/max bounds.
        if (this.showVVA()) {
            maxRevLimit = this.getMaxVVA();
            minRevLimit = this.getMinVVA();
            
            revLimit = null;
            try {
                String strMax = ((EditText)findViewById(R.id.vvaSwitchEditText)).getText().toString();
                revLimit = Integer.valueOf(strMax).intValue() * 100;
            } catch (NumberFormatException e) {
            }
            if (revLimit == null || revLimit > maxRevLimit || revLimit < minRevLimit)
                message = this.getString(R.string.message_alert_outof_vva_switch,minRevLimit,maxRevLimit);
        }
        
        // If the fan field is shown, its check runs even after a VVA error. A fan error replaces
        // the VVA message; otherwise the VVA message is still returned.
        if (!this.showCoolingFanTemp())
        	return message;
        
        maxRevLimit = this.getMaxCoolingFanTemp();
        minRevLimit = this.getMinCoolingFanTemp();
        
        revLimit = null;
        try {
            String strMax = ((EditText)findViewById(R.id.coolingFanTempEditText)).getText().toString();
            // Scaled by 10, and the message shows the bounds divided by 10, e.g. bounds of 800 and
            // 1000 appear as 80 and 100.
            revLimit = Integer.valueOf(strMax).intValue() * 10;
        } catch (NumberFormatException e) {
        }
        if (revLimit == null || revLimit > maxRevLimit || revLimit < minRevLimit)
            message = this.getString(R.string.message_alert_outof_cooling_fan_temp,minRevLimit / 10,maxRevLimit / 10);
        
        return message;
    }
    
    private void scheduleToReadDeviceStatus(boolean forceToSchedule) {
        Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
        // Each call cancels the timer in the field and replaces it. The task is a single shot, not a
        // repeating one, so polling continues only if the status reply schedules again.
        // TimerTask.run executes on the timer thread, not the UI thread.
        if (this.timer != null) this.timer.cancel();
        // A fresh non-daemon Timer is created each time. A delay of 0 applies only when
        // forceToSchedule is true; every call shown passes false, so the delay is TIMER_PERIOD.
        this.timer = new Timer(false);
        this.timer.schedule(new TimerTask(){

            @Override
            public void run() {
                LimiterSettingActivity.this.readStatusFromDevice();
            }
            
        }, forceToSchedule ? 0 : TIMER_PERIOD);
    }
 
    /**
     * One flag controls both views: true shows the alert and disables every editable control, and
     * false hides the alert and enables them.
     */
    private void showAlertNotLoading(boolean showAlert) {
        findViewById(R.id.limiterSettingAlertView).setVisibility(showAlert ? View.VISIBLE : View.INVISIBLE);

        findViewById(R.id.limiterCutOnCheckBox).setEnabled(!showAlert);
        findViewById(R.id.limiterCutOffCheckBox).setEnabled(!showAlert);
        findViewById(R.id.revLimitEditText).setEnabled(!showAlert);
        findViewById(R.id.pitInLimiterOnCheckBox).setEnabled(!showAlert);
        findViewById(R.id.pitInLimiterOffCheckBox).setEnabled(!showAlert);
        findViewById(R.id.pitInLimitEditText).setEnabled(!showAlert);
        
        findViewById(R.id.imageViewDown).setEnabled(!showAlert);
        findViewById(R.id.idle_adjust).setEnabled(!showAlert);
        findViewById(R.id.imageViewUp).setEnabled(!showAlert);
        
        findViewById(R.id.radio_stop).setEnabled(!showAlert);
        findViewById(R.id.radio_normal).setEnabled(!showAlert);
        findViewById(R.id.radio_control).setEnabled(!showAlert);
        
        findViewById(R.id.closedloop).setEnabled(!showAlert);

        findViewById(R.id.vvaSwitchEditText).setEnabled(!showAlert);
        
        findViewById(R.id.coolingFanTempEditText).setEnabled(!showAlert);
    }

    /**
     * Shows the caution when the full-scale limit reaches the warning threshold. For example, with
     * a threshold of 9000, 9500 shows it and 8900 hides it. A threshold of 0 or less always hides
     * it.
     */
    private void showCoutionECUError(int revlimit) {
        if (this.getRPMWarning() > 0)
            this.findViewById(R.id.limiterValueAlertView).setVisibility(
                    revlimit < this.getRPMWarning() ? View.INVISIBLE : View.VISIBLE);
        else
            this.findViewById(R.id.limiterValueAlertView).setVisibility(View.INVISIBLE);
    }
    
    /**
     * Pressing OK runs connectDevice, which reconnects and ends in a fresh parameter read.
     */
    protected void alertAndReload(String message) {
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.title_alert)
            .setMessage(message)
            .setPositiveButton(getResources().getString(R.string.action_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        LimiterSettingActivity.this.connectDevice();
                    }
                }
            )
            .show();
    }

    /**
     * Order matters: the inputs are disabled and the cache is dropped before showConnectionStatus
     * redraws. A later StatusReader reply then finds no parameters and triggers a read.
     */
    private void updateToDiscounetedStatus() {
        this.showAlertNotLoading(true);
        this.setDeviceParameters(null);
        this.showConnectionStatus();
    }
    
}
