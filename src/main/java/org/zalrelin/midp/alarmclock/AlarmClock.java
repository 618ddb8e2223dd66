/*
 * An alarm-clock MIDlet that builds its screens once on first start and then routes every command
 * from the clock canvas, menu, form and text boxes through one listener. startApp first checks
 * free memory; below 11000 bytes it shows only a notice with an exit command. Otherwise it creates
 * AlarmSettings, the commands and screens, and schedules a Timer that fires ClockTickTask at the
 * alarm time and then every second. startRinging and endRinging swap the canvas commands between
 * back/exit and stop/snooze, and endRinging reschedules. The static controlFlag turns off the
 * memory notice and reduces command handling.
 */
package org.zalrelin.midp.alarmclock;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.zalrelin.midp.common.AppState;

/**
 * Acts as the command listener for every screen it builds, so commandAction tells screens apart by
 * the Command and Displayable it receives.
 */
public class AlarmClock extends MIDlet implements CommandListener {
  private static final String EMPTY_TEXT = "";
  protected Display  display;
  protected ClockCanvas mainScreen;
  protected Form settingsForm;
  protected TextBox timeBox, intervalBox;
  protected List menuList;
  protected Alert alert;
  /**
   * Saved by pauseApp and shown again by a later startApp, unless controlFlag is set.
   */
  protected Displayable pausedScreen = null;

  /**
   * Cleared once the screens are built, so a resumed startApp does not rebuild them and lose the
   * current settings and screens.
   */
  protected boolean firstStart = true;
  /**
   * While true, playAlarmSound stays silent.
   */
  protected boolean paused;

  /**
   * These indices must match the order of menuItems, the switch in commandAction and the List.set
   * calls in updateMenuLabels.
   */
  protected static final int MENU_ITEM_0 = 0;
  protected static final int MENU_ITEM_1 = 1;
  protected static final int MENU_ITEM_2 = 2;
  protected static final int MENU_ITEM_3 = 3;
  protected static final int MENU_ITEM_4 = 4;
  protected static final int MENU_ITEM_5 = 5;
  protected static final int MENU_ITEM_6 = 6;
  protected static final int MENU_ITEM_7 = 7;
  protected static final int MENU_ITEM_8 = 8;
  protected static final int MENU_ITEM_9 = 9;


  protected static final String LABEL_1 = "";
  protected static final String LABEL_2 = "";
  protected static final String LABEL_3 = "";
  protected static final String LABEL_4 = "";
  protected static final String LABEL_5 = "";
  protected static final String LABEL_6 = "";
  protected static final String LABEL_7 = "";
  protected static final String LABEL_8 = "";
  protected static final String LABEL_9 = "";
  protected static final String LABEL_10 = "";
  protected static final String LABEL_11 = "";
  protected static final String LABEL_12 = "";
  protected static final String LABEL_13 = "";
  protected static final String LABEL_14 = "";
  protected static final String LABEL_15 = "";


  /**
   * The entry at position i is the menu row for MENU_ITEM_i; rows 4 to 8 are later replaced by
   * updateMenuLabels to reflect the current settings.
   */
  protected String[] menuItems = new String[] {
          decryptString(LABEL_2),
          decryptString(LABEL_6),
          decryptString(LABEL_9),
          decryptString(LABEL_10),
          decryptString(LABEL_11),
          decryptString(LABEL_12),
          decryptString(LABEL_13),
          decryptString(LABEL_14),
          decryptString(LABEL_8),
          decryptString(LABEL_15)
  }; 

  /**
   * Stays null until the first full startApp, which is why destroyApp checks it before saving.
   */
  protected AlarmSettings settings = null;
  /**
   * At most one live timer: scheduleAlarm always cancels the previous one before creating a new
   * one.
   */
  Timer alarmTimer = null;

  // Commands
  protected Command exitCommand;
  protected Command backCommand;
  protected Command snoozeCommand;
  protected Command stopCommand;
  protected Command cancelCommand;
  protected Command selectCommand;
  protected Command saveCommand;

  private TextField hourField;
  private TextField minuteField;
  /**
   * The single choice at index 0 serves as the PM checkbox in the settings form.
   */
  private String[] choiceLabels = { decryptString(LABEL_1) };
  private ChoiceGroup amPmGroup;

  /**
   * Each of the constructor, startApp and commandAction reads this once into a local skipChk.
   */
  public static boolean controlFlag;

  public AlarmClock() {
    super();
    boolean skipChk = controlFlag;
    System.gc();
    // When the flag is set, each construction increments AppState.launchCount.
    if (skipChk) {
      AppState.launchCount++;
    }
  }

  public AlarmSettings getSettings() {
    return this.settings;
  }

  public void startApp() {
    boolean skipChk = controlFlag;
    this.display = Display.getDisplay(this);
    System.gc();
    long mem = Runtime.getRuntime().freeMemory();
    // Three-way comparison of free memory with 11000 bytes: 10999 gives -1, 11000 gives 0, 11001
    // gives 1.
    int memCompare = (mem < 11000L ? -1 : (mem == 11000L ? 0 : 1));
    if (!skipChk) {
      // Too little free memory: show a notice that only offers exit
      if (memCompare < 0) {
        // Any Exception or OutOfMemoryError while building the notice is swallowed, and the method
        // returns either way without building the main screens.
        try {
          Form mainWindow = new Form(decryptString(LABEL_3));
          mainWindow.append(decryptString(LABEL_4));
          exitCommand = new Command(decryptString(LABEL_5), Command.EXIT, 0);
          mainWindow.addCommand(new Command("", Command.SCREEN, 0));
          mainWindow.addCommand(exitCommand);
          mainWindow.setCommandListener(this);
          this.display.setCurrent(mainWindow);
        } catch (Exception fail) {
        } catch (OutOfMemoryError oome) {}
        return;
      }
      // From here on, 1 means the screens still have to be built
      memCompare = this.firstStart ? 1 : 0;
    }
    if (memCompare == 1) {
      // Cleared before building, so a later startApp after pauseApp skips this block.
      this.firstStart = false;
      this.settings = new AlarmSettings();

      this.hourField = new TextField(decryptString(""), "", 2, TextField.NUMERIC);
      this.minuteField = new TextField(decryptString(""), "", 2, TextField.NUMERIC);
      // A MULTIPLE group with one entry behaves as a checkbox; showTimeForm and applyTime read and
      // write its index 0.
      this.amPmGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, this.choiceLabels, null);

      this.exitCommand = new Command(decryptString(LABEL_5), Command.EXIT, 0);
      this.backCommand = new Command(decryptString(LABEL_7), Command.SCREEN, 0);
      this.snoozeCommand = new Command(decryptString(""), Command.SCREEN, 0);
      this.stopCommand = new Command(decryptString(""), Command.OK, 0);
      this.cancelCommand = new Command(decryptString(""), Command.BACK, 0);
      this.selectCommand = new Command(decryptString(""), Command.OK, 0);
      this.saveCommand = new Command(decryptString(""), Command.OK, 0);

      // The canvas starts with back and exit; startRinging later swaps these for stop and snooze.
      this.mainScreen = new ClockCanvas(this);
      this.mainScreen.addCommand(this.backCommand);
      this.mainScreen.addCommand(this.exitCommand);
      this.mainScreen.setCommandListener(this);
      this.mainScreen.setMode(ClockCanvas.MODE_NONE);

      this.settingsForm = new Form(decryptString(""));
      this.settingsForm.addCommand(this.saveCommand);
      this.settingsForm.addCommand(this.cancelCommand);
      this.settingsForm.setCommandListener(this);
      this.settingsForm.append(this.hourField);
      this.settingsForm.append(this.minuteField);
      this.settingsForm.append(this.amPmGroup);

      // Both boxes accept at most 3 digits; timeBox holds the time adjustment in hours,
      // intervalBox the snooze minutes.
      this.timeBox = new TextBox(decryptString(""), "", 3, TextField.NUMERIC);
      this.timeBox.addCommand(this.saveCommand);
      this.timeBox.addCommand(this.cancelCommand);
      this.timeBox.setCommandListener(this);

      this.intervalBox = new TextBox(decryptString(""), "", 3, TextField.NUMERIC);
      this.intervalBox.addCommand(this.saveCommand);
      this.intervalBox.addCommand(this.cancelCommand);
      this.intervalBox.setCommandListener(this);

      this.menuList = new List(decryptString(""), List.IMPLICIT, this.menuItems, null);
      this.menuList.addCommand(this.selectCommand);
      this.menuList.setCommandListener(this);

      this.alert = new Alert(decryptString(""), decryptString(""), null, AlertType.INFO);
      // With a FOREVER timeout the alert stays until the user dismisses it.
      this.alert.setTimeout(Alert.FOREVER);

      new AppState(this.display, this.mainScreen);
      // Does nothing beyond cancelling if the alarm is switched off in the loaded settings.
      this.scheduleAlarm(false);
      // On a normal first start the method returns here without choosing a current screen.
      if (!skipChk) {
        Logger.log(decryptString(""));
        Logger.log(decryptString(""));
        this.paused = false;
        return;
      }
    }
    // On resume the screen saved by pauseApp is shown again; with controlFlag set the clock canvas
    // is always shown.
    if (!skipChk && this.pausedScreen != null) {
      this.display.setCurrent(this.pausedScreen);
    } else {
      this.display.setCurrent(this.mainScreen);
    }
    Logger.log(decryptString(""));
    Logger.log(decryptString(""));
    this.paused = false;
  }

  public void pauseApp() {
    Logger.log(decryptString(""));
    this.pausedScreen = this.display.getCurrent();
    this.paused = true;
    System.gc();
  }

  /**
   * Cancels the timer so no tick task runs after shutdown, and saves settings only if startApp got
   * far enough to create them.
   */
  public void destroyApp(boolean unconditional) {
    Logger.log(decryptString(""));
    this.cancelAlarm();
    if (this.settings != null) {
      this.settings.save();
    }
    if (this.display != null) {
      this.display.setCurrent(null);
      this.display = null;
    }
    System.gc();
  }

  public void commandAction(Command c, Displayable d) {
    boolean skipChk = controlFlag;

    try {
      // Reduced command handling used when controlFlag is set
      if (skipChk) {
        // In this reduced mode exit opens the menu instead of quitting, and stop acts as snooze.
        if (c == this.exitCommand) {
          this.cancelAlarm();
          this.updateMenuLabels();
          this.display.setCurrent(this.menuList);
        }
        if (c == this.stopCommand) {
          this.endRinging(true);
        }
        if (c == this.selectCommand && d == this.timeBox) {
          this.display.setCurrent(this.menuList);
        }
        return;
      }

      // destroyApp runs first so the timer is cancelled and settings saved before the platform is
      // told the MIDlet is gone.
      if (c == this.exitCommand) {
        this.destroyApp(true);
        this.notifyDestroyed();
        return;
      }
      if (c == this.backCommand) {
        // The timer stays cancelled while the menu is open; only menu item 0 schedules it again.
        this.cancelAlarm();
        this.updateMenuLabels();
        this.display.setCurrent(this.menuList);
        return;
      }
      // Stop ends ringing and schedules the next regular alarm; snooze schedules from the snooze
      // time instead.
      if (c == this.stopCommand) {
        this.endRinging(false);
        return;
      }
      if (c == this.snoozeCommand) {
        this.endRinging(true);
        return;
      }

      // List.SELECT_COMMAND arrives when the implicit list is activated directly, so it is handled
      // the same as the select command.
      if (c == this.selectCommand || c == List.SELECT_COMMAND) {
        switch (this.menuList.getSelectedIndex()) {
          case MENU_ITEM_1:
            this.showIntervalBox();
            break;
          case MENU_ITEM_2:
            this.showTimeForm();
            break;
          case MENU_ITEM_3:
            this.showTimeBox();
            break;
          case MENU_ITEM_4:
            // Each toggle flips one flag, relabels the menu and keeps the menu on screen.
            this.settings.setShowFace(!this.settings.isShowFace());
            this.updateMenuLabels();
            this.display.setCurrent(this.display.getCurrent());
            break;
          case MENU_ITEM_5:
            this.settings.setShowTime(!this.settings.isShowTime());
            this.updateMenuLabels();
            this.display.setCurrent(this.display.getCurrent());
            break;
          case MENU_ITEM_6:
            this.settings.setShowDate(!this.settings.isShowDate());
            this.updateMenuLabels();
            this.display.setCurrent(this.display.getCurrent());
            break;
          case MENU_ITEM_7:
            this.settings.setAlarmOn(!this.settings.isAlarmOn());
            this.updateMenuLabels();
            this.display.setCurrent(this.display.getCurrent());
            break;
          case MENU_ITEM_8:
            this.settings.setShowAlarmLine(!this.settings.isShowAlarmLine());
            this.updateMenuLabels();
            this.display.setCurrent(this.display.getCurrent());
            break;
          case MENU_ITEM_9:
            // The alert returns to the screen that was current when it is dismissed.
            this.display.setCurrent(this.alert, this.display.getCurrent());
            break;
          case MENU_ITEM_0:
            // Returning to the clock reschedules from the current settings and persists them.
            this.mainScreen.setMode(ClockCanvas.MODE_NONE);
            this.scheduleAlarm(false);
            this.display.setCurrent(this.mainScreen);
            this.settings.save();
            break;
        }
        return;
      }
      // The target is chosen by the screen: settingsForm, timeBox, otherwise intervalBox; on
      // failure the same screen stays up for correction.
      if (c == this.saveCommand) {
        if (d == this.settingsForm) {
          if (this.applyTime()) {
            this.display.setCurrent(this.menuList);
            return;
          }
          this.display.setCurrent(this.settingsForm);
          return;
        }
        if (d == this.timeBox) {
          if (this.applyOffset()) {
            this.display.setCurrent(this.menuList);
            return;
          }
          this.display.setCurrent(this.timeBox);
          return;
        }
        if (this.applyInterval()) {
          this.display.setCurrent(this.menuList);
          return;
        }
        this.display.setCurrent(this.intervalBox);
        return;
      }

      if (c == this.cancelCommand) {
        // Edits are discarded, because the show methods refill each field from settings the next
        // time it opens.
        if (d == this.settingsForm || d == this.timeBox || d == this.intervalBox) {
          this.display.setCurrent(this.menuList);
        }
      }
    } catch (OutOfMemoryError oome) {
      try {
        // Tries to report the memory failure; if even that fails, the error is ignored and the
        // current screen stays.
        Alert alert = new Alert(decryptString(""), decryptString(""), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        this.display.setCurrent(alert, this.display.getCurrent());
      } catch (OutOfMemoryError nope) {}
    }
  }

  private void showIntervalBox() {
    this.intervalBox.setString(Long.toString(settings.getSnoozeMinutes()));
    this.display.setCurrent(this.intervalBox);
  }

  /**
   * Converts the stored 24-hour hour into the 12-hour field plus PM flag: 15 gives field 3 with PM
   * checked, and 12 gives 0 with PM checked.
   */
  private void showTimeForm() {
    long hour = this.settings.getHours(false);
    boolean isPm = false;
    if (hour >= 12) {
      hour -= 12;
      isPm = true;
    }
    this.hourField.setString(Long.toString(hour));
    this.minuteField.setString(Long.toString(this.settings.getMinutes(false)));
    this.amPmGroup.setSelectedIndex(0, isPm);
    this.display.setCurrent(this.settingsForm);
  }

  private void showTimeBox() {
    this.timeBox.setString(Long.toString(this.settings.getTimeAdjust()));
    this.display.setCurrent(this.timeBox);
  }

  /**
   * Non-numeric or blank input makes parseLong throw, so this returns false and the box stays
   * shown.
   */
  private boolean applyInterval() {
    try {
      this.settings.setSnoozeMinutes(Long.parseLong(this.intervalBox.getString()));
      return true;
    } catch (NumberFormatException nfe) {
      return false;
    }
  }

  /**
   * Reverses showTimeForm: 3 with PM becomes 15, 0 with PM becomes 12, and 12 with PM stays 12
   * because only hours below 12 are shifted.
   */
  private boolean applyTime() {
    try {
      long hour = Long.parseLong(this.hourField.getString());
      long minute = Long.parseLong(this.minuteField.getString());
      if (hour < 12 && this.amPmGroup.isSelected(0)) hour += 12;
      // A rejected time is turned into NumberFormatException so one catch returns false for both
      // bad input and bad values.
      if (!this.settings.setAlarm(hour, minute)) {
        throw new NumberFormatException(EMPTY_TEXT);
      }
      return true;
    } catch (NumberFormatException nfe) {
      return false;
    }
  }

  private boolean applyOffset() {
    try {
      this.settings.setTimeAdjust(Long.parseLong(this.timeBox.getString()));
      return true;
    } catch (NumberFormatException nfe) {
      return false;
    }
  }

  /**
   * Computes the next firing instant and starts a timer that runs ClockTickTask then, and then
   * every 1000 ms until cancelled.
   */
  private void scheduleAlarm(boolean useSnooze) {
    this.cancelAlarm();
    if (!this.settings.isAlarmOn()) return;
    this.alarmTimer = new Timer();
    Calendar cNow = Calendar.getInstance(), cAlarm = Calendar.getInstance();
    cNow.setTime(new Date());
    cAlarm.setTime(new Date(settings.getTime(useSnooze)));
    // Subtracts the adjustment in hours; an adjustment of 2 subtracts 7,200,000 ms. endRinging
    // adds the same offset to the current time, so settings times run timeAdjust hours ahead of
    // the device clock.
    cAlarm.setTime(new Date(cAlarm.getTime().getTime() - this.settings.getTimeAdjust() * 1000L * 60L * 60L));
    Logger.log(decryptString("") + cNow.toString());
    Logger.log(decryptString("") + cAlarm.toString());
    // Moving the alarm onto today's date keeps only its time of day, whatever date the stored time
    // carried.
    cAlarm.set(Calendar.YEAR, cNow.get(Calendar.YEAR));
    cAlarm.set(Calendar.MONTH, cNow.get(Calendar.MONTH));
    cAlarm.set(Calendar.DAY_OF_MONTH, cNow.get(Calendar.DAY_OF_MONTH));
    // A time already passed today moves to tomorrow: alarm 07:00 with now 08:30 becomes 07:00 on
    // the next day, by adding 86,400,000 ms.
    if (cAlarm.before(cNow)) {
      cAlarm.setTime(new Date(cAlarm.getTime().getTime() + 1000L * 60 * 60 * 24));
    }
    Logger.log(decryptString("") + cNow.toString());
    Logger.log(decryptString("") + cAlarm.toString());
    this.alarmTimer.schedule(new ClockTickTask(this), cAlarm.getTime(), 1000);
  }

  /**
   * Timer.cancel discards any scheduled task; clearing the field lets repeated calls do nothing.
   */
  private void cancelAlarm() {
    Logger.log(decryptString(""));
    if (this.alarmTimer != null) {
      this.alarmTimer.cancel();
      this.alarmTimer = null;
    }
  }

  public void playAlarmSound() {
    // Only plays while the MIDlet is not paused.
    if (!this.paused) {
      AlertType.ALARM.playSound(this.display);
      Logger.log(decryptString(""));
    }
  }

  /**
   * While ringing, the canvas offers only stop and snooze, so back and exit cannot be chosen.
   */
  public void startRinging() {
    this.mainScreen.removeCommand(this.exitCommand);
    this.mainScreen.removeCommand(this.backCommand);
    this.mainScreen.addCommand(this.stopCommand);
    this.mainScreen.addCommand(this.snoozeCommand);
    this.mainScreen.setMode(ClockCanvas.MODE_RINGING);
  }

  public void endRinging(boolean useSnooze) {
    // Cancelling first stops the per-second tick task before the commands are swapped back.
    this.cancelAlarm();
    this.mainScreen.removeCommand(this.snoozeCommand);
    this.mainScreen.removeCommand(this.stopCommand);
    this.mainScreen.addCommand(this.backCommand);
    this.mainScreen.addCommand(this.exitCommand);
    // Passes the current time shifted by the same hour offset that scheduleAlarm removes, so
    // updateNextTime works in the settings' time base.
    settings.updateNextTime(System.currentTimeMillis() + settings.getTimeAdjust() * 1000L * 60L * 60L);
    this.scheduleAlarm(useSnooze);
    this.mainScreen.setMode(useSnooze ? ClockCanvas.MODE_SNOOZED : ClockCanvas.MODE_NONE);
  }

  /**
   * Each of rows 4 to 8 shows one of two labels chosen by the matching settings flag.
   */
  private void updateMenuLabels() {
    this.menuList.set(MENU_ITEM_4, (this.settings.isShowFace() ? decryptString(LABEL_9) : decryptString(LABEL_6)), null);
    this.menuList.set(MENU_ITEM_5, (this.settings.isShowTime() ? decryptString(LABEL_10) : decryptString(LABEL_11)), null);
    this.menuList.set(MENU_ITEM_6, (this.settings.isShowDate() ? decryptString(LABEL_12) : decryptString(LABEL_13)), null);
    this.menuList.set(MENU_ITEM_7, (this.settings.isAlarmOn() ? decryptString(LABEL_14) : decryptString(LABEL_15)), null);
    this.menuList.set(MENU_ITEM_8, (this.settings.isShowAlarmLine() ? decryptString(LABEL_8) : decryptString(LABEL_2)), null);
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String input) {
    // The key position is i modulo 5, so position 7 uses the case 2 value; because XOR is its own
    // inverse, passing the result through again restores the input.
    char[] chArr = input.toCharArray();
    int length = chArr.length;
    int i = 0;
    while (i < length) {
      int b;
      switch (i % 5) {
        case 0:
          b = 0x4E;
          break;
        case 1:
          b = 0x67;
          break;
        case 2:
          b = 0x5B;
          break;
        case 3:
          b = 0x4E;
          break;
        default:
          b = 0x04;
          break;
      }
      chArr[i] = (char) (chArr[i] ^ b);
      i++;
    }
    return new String(chArr);
  }
}
