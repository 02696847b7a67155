/*
 * Shows a Swing window that lists the card readers reported by ZUAEIdCardManager and lets the user
 * refresh the list, start a session on the selected reader or disconnect it. Iconifying the window
 * moves it into the system tray. The constructor runs in a fixed order: version info, UI, reader
 * list, tray (when supported), then startUp, which either starts a session on its own or shows the
 * window. startSession connects through the manager, keeps the returned id in deviceId, opens the
 * application URL with that id, may save the reader as default, starts the card-data refresh timer
 * and iconifies the window. A non-null deviceId marks an open session; disconnectDevice clears it.
 */
package gallenex.devices.uaeid.gui;

import static gallenex.devices.uaeid.ZUAEIDCardReaderProperties.smProperties;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import gallenex.devices.uaeid.ZUAEIDReader;
import gallenex.devices.uaeid.ZUAEIdCardManager;
import gallenex.zdek.ZApplicationComponent;
import gallenex.zdek.util.ZManifestUtil;

/**
 * Loads a list of the card readers in a frame and an one can choose which will be
 * the default card reader used for all future sessions if the checkbocs is checked.
 * <p/>
 * implements three options - refresh devices, disconnect and connect/reconnect
 * <p/>
 * Minimise to tray
 */

public class ZUAEIdDevicesFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private JList<ZUAEIDReader> deviceList;
    /**
     * Backing model of deviceList. loadList refills it and startUp reads its size to decide how to
     * start.
     */
    private DefaultListModel<ZUAEIDReader> deviceListModel = new DefaultListModel<ZUAEIDReader>();

    private JButton btnReload = new JButton("Refresh Readers");
    private JButton btnDisconnect = new JButton("Disconnect");
    private JButton btnConnect = new JButton("Connect/Reconnect");
    private JCheckBox cbSetAsDefault = new JCheckBox("Set selected card reader as default");


    private ZUAEIdCardManager cardMngr = new ZUAEIdCardManager();
    /**
     * Id returned by the manager for the current session, or null when none is open. startSession,
     * close and disconnectDevice all branch on it.
     */
    private String deviceId = null;
    private SystemTray systemTray;
    private TrayIcon trayIcon;
    JScrollPane scrollPane;
    /**
     * Static, so the version is read once per JVM; initVersion leaves it null after an
     * IOException, so a later frame tries again.
     */
    private static ZApplicationComponent smApplicationVersion;

    private void initVersion() {
        if (smApplicationVersion == null) {
            ZApplicationComponent.Manager.setProduct("AlManhal");

            ZApplicationComponent.BasicVersionInfo vinfo = null;
            try {
                vinfo = ZManifestUtil.getVersionDetails(ZUAEIdDevicesFrame.class, "ZUAEIDCard");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            smApplicationVersion = new ZApplicationComponent(vinfo.mModuleName, vinfo.mMajorVersion,
                    vinfo.mMinorVersion, vinfo.mBuildNumber, vinfo.mBuildDate);
            System.out.println(ZApplicationComponent.getVersionString(smApplicationVersion));
        }
    }

    /**
     * With auto-start on: no readers shows the warning and stops; one reader is selected; with
     * several, the saved default is matched by name; without a match, the window is shown instead.
     * Each path that reaches startSession has set a selection first.
     */
    public void startUp() {
        String defaultDev = smProperties.getDefaultCardReader();

        if (smProperties.getAutoStartSession()) {
            // Unchecked so that an automatic start does not rewrite the saved default in
            // startSession; the branch with several readers and no default checks it again.
            this.cbSetAsDefault.setSelected(false);

            if (deviceListModel.isEmpty()) {
                showWarningDialog();
                return;
            }

            if (deviceListModel.getSize() == 1) {
                deviceList.setSelectedIndex(0);
            } else {
                // Without a usable default reader, the user chooses one in the window.
                if ((defaultDev == null) || (defaultDev.isEmpty())) {
                    this.cbSetAsDefault.setSelected(true);
                    setVisible(true);
                    return;
                }

                ZUAEIDReader selectedDev = null;

                for (Object o : this.deviceListModel.toArray()) {
                    ZUAEIDReader dev = (ZUAEIDReader) o;

                    // Matching uses toString, the same form startSession stores as the default, so
                    // a saved name matches only while that reader is still listed.
                    if (dev.toString().equals(defaultDev)) {
                        selectedDev = dev;
                        break;
                    }
                }

                if (selectedDev == null) {
                    setVisible(true);
                    return;
                }

                // The false argument selects the reader without scrolling the list to it.
                this.deviceList.setSelectedValue(selectedDev, false);

            }
            startSession();
        } else {
            // initUI leaves the box checked; when a default is already saved it is unchecked so
            // that connecting does not replace it unless the user opts in.
            if ((defaultDev != null) && (!defaultDev.isEmpty())) {
                this.cbSetAsDefault.setSelected(false);
            }

            setVisible(true);
            setExtendedState(Frame.NORMAL);
        }
    }

    private void showWarningDialog() {
        // The pane has no option buttons and the dialog ignores the close button, so the timer
        // below is the only way it goes away.
        final JOptionPane optionPane = new JOptionPane("" +
                "Card reader not detected!\n" +
                "Application will start in a few seconds without option to use card reader features!",
                JOptionPane.WARNING_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                null,
                new Object[]{},
                null);

        final JDialog dialog = new JDialog(this, "No Card Reader Detected");
        dialog.setModal(true);
        dialog.setContentPane(optionPane);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(null);

        // After 5000 ms a java.util.Timer thread disposes the dialog, which ends the modal
        // setVisible call below, then opens the application URL and cancels the timer so its
        // thread ends.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                dialog.dispose();
                openWebpage(URI.create(smProperties.getApplicationUrl()));
                t.cancel();
            }
        }, 5000);

        dialog.setVisible(true);
    }

    public static void main(String[] args) {
        // Builds the frame on the event dispatch thread; the constructor itself starts the rest of
        // the work.
        javax.swing.SwingUtilities.invokeLater(ZUAEIdDevicesFrame::new);
    }

    public ZUAEIdDevicesFrame() {
        initVersion();

        // loadList must run before startUp, which inspects the model. The tray must exist first
        // too, since startSession iconifies the frame and the tray listener turns that into hiding
        // it.
        initUI();
        loadList();

        if (SystemTray.isSupported()) {
            initializeTray();
        } else {
            System.out.println("system tray not supported");
        }

        startUp();
    }

    private void initUI() {
        this.setTitle(smProperties.getCardReaderApplicationName());
        this.setSize(500, 270);
        this.setLocationRelativeTo(null); // center the frame on the screen
        // The close button does nothing by itself; the window listener below routes it to close(),
        // which asks for confirmation.
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Disconnect is enabled only once a session starts. Connect is enabled by the selection
        // listener once a reader is selected.
        btnDisconnect.setEnabled(false);
        btnConnect.setEnabled(false);

        GridBagConstraints c = new GridBagConstraints();

        this.setLayout(new GridBagLayout());

        deviceList = new JList<ZUAEIDReader>(deviceListModel);
        deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        scrollPane = new JScrollPane(deviceList);

        //Listen for when the selection changes.
        deviceList.addListSelectionListener(this.listSelectionListener);

        this.addWindowListener(
                new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        close();
                    }
                }
        );

        // gridx, gridy                  where to place the component
        // gridwidth, gridheight         how many columns/rows to use for the component's display space; use REMAINDER to specify the last column or row
        // fill                          usually, BOTH; otherwise, NONE, HORIZONTAL, or VERTICAL
        // anchor                        specify where component is placed if it's smaller than its display-area size: CENTER, NORTH, SOUTH, EAST, WEST, SOUTHEAST, etc.
        // weightx, weighty              0-100, indicate how extra horizontal or vertical space should be allocated to the component; usually, 100 for everything
        // ipadx, ipady                  number of pixels to inset the component on its left and right edges (ipadx) and top and bottom edges (ipady)
        // insets                        minimum number of pixels in the margin surrounding the component's display area

        c.fill = GridBagConstraints.BOTH;
        // Extra internal height makes the reader list the tallest row.
        c.ipady = 120;
        c.weightx = 0.0;
        // REMAINDER makes the list and the checkbox span the full row above the three buttons.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 5, 5, 5);
        add(scrollPane, c);

        c.fill = GridBagConstraints.BOTH;
        c.ipady = 5;
        c.weightx = 0.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.gridy = 1;
        c.insets = new Insets(5, 5, 5, 5);
        add(cbSetAsDefault, c);

        // The three buttons share row 2 in columns 0 to 2, each keeping its natural size and
        // sharing the spare width equally.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.weightx = 0.5;
        c.gridwidth = 1;
        c.ipady = 0;
        c.gridx = 0;
        c.gridy = 2;
        c.insets = new Insets(0, 5, 5, 5);
        btnReload.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(btnReload, c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.SOUTH;
        c.weightx = 0.5;
        c.gridx = 1;
        c.gridy = 2;
        c.insets = new Insets(0, 5, 5, 5);
        btnDisconnect.setAlignmentX(Component.CENTER_ALIGNMENT);
        add(btnDisconnect, c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.SOUTHEAST;
        c.weightx = 0.5;
        c.gridx = 2;
        c.gridy = 2;
        c.insets = new Insets(0, 5, 5, 5);
        btnReload.setAlignmentX(Component.RIGHT_ALIGNMENT);
        add(btnConnect, c);

        // Checked by default; startUp may uncheck it depending on the auto-start setting and the
        // saved default.
        this.cbSetAsDefault.setSelected(true);

        btnReload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadList();
            }
        });

        btnConnect.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        startSession();
                    }
                }
        );


        btnDisconnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                disconnectDevice();
            }
        });
    }


    /*
    * tray functionality implementation
    * */
    private void initializeTray() {
        this.systemTray = SystemTray.getSystemTray();

        // The icon is loaded from the classpath and used both for the tray and as the frame icon.
        Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/gallenex/resources/icons/smart_card_chip.png"));

        PopupMenu popup = new PopupMenu();

        MenuItem openItem = new MenuItem("Open");

        openItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                ZUAEIdDevicesFrame.this.setVisible(true);
                ZUAEIdDevicesFrame.this.setExtendedState(Frame.NORMAL);
            }
        });

        popup.add(openItem);
        popup.addSeparator();

        MenuItem exit = new MenuItem("Exit");
        exit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                close();
            }
        });

        popup.add(exit);

        // The icon is only built here; it is added to the tray when the frame is iconified and
        // removed when the frame is restored.
        this.trayIcon = new TrayIcon(image, "SystemTray Demo", popup);
        this.trayIcon.setImageAutoSize(true);
        trayIcon.setToolTip(smProperties.getCardReaderApplicationName());
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Only a left click restores the window; the popup menu handles other clicks.
                if (evt.getButton() == MouseEvent.BUTTON1) {
                    ZUAEIdDevicesFrame.this.setVisible(true);
                    ZUAEIdDevicesFrame.this.setExtendedState(Frame.NORMAL);
                }
            }
        });

        this.addWindowStateListener(new WindowStateListener() {
            @Override
            public void windowStateChanged(WindowEvent e) {


                // Iconifying adds the tray icon and hides the frame, so the app stays reachable
                // only through the tray.
                if (e.getNewState() == Frame.ICONIFIED) {
                    try {
                        ZUAEIdDevicesFrame.this.systemTray.add(ZUAEIdDevicesFrame.this.trayIcon);
                        ZUAEIdDevicesFrame.this.setVisible(false);
                    } catch (AWTException ex) {
                        System.out.println("unable to add to tray");
                    }
                }

                // iconified while maximized
                if (e.getNewState() == 7) {
                    try {
                        ZUAEIdDevicesFrame.this.systemTray.add(ZUAEIdDevicesFrame.this.trayIcon);
                        ZUAEIdDevicesFrame.this.setVisible(false);
                    } catch (AWTException ex) {
                        System.out.println("unable to add to system tray");
                    }
                }
                if (e.getNewState() == Frame.MAXIMIZED_BOTH) {
                    // Removing an icon that is not in the tray does nothing, so restoring is
                    // harmless when the tray was never used.
                    ZUAEIdDevicesFrame.this.systemTray.remove(ZUAEIdDevicesFrame.this.trayIcon);
                    ZUAEIdDevicesFrame.this.setVisible(true);
                }
                if (e.getNewState() == Frame.NORMAL) {
                    ZUAEIdDevicesFrame.this.systemTray.remove(ZUAEIdDevicesFrame.this.trayIcon);
                    ZUAEIdDevicesFrame.this.setVisible(true);
                }
            }
        });

        this.setIconImage(image);
    }


    private void close() {
        // Choosing No leaves everything running. Choosing Yes disconnects any open session,
        // disposes the frame and ends the JVM.
        if (JOptionPane.showConfirmDialog(null, "Are you sure you want to exit the program?\n" +
                "If you quit this application you won't be able to use card reader with SIS application.", "Exit Card Reader Application", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

            if ((cardMngr != null) && (deviceId != null)) {
                disconnectDevice();
            }

            this.dispose();
            System.out.println("Exiting....");
            System.exit(0);
        }
    }

    /**
     * Requires a selected reader, since getSelectedValue is dereferenced. A session already open
     * is disconnected first, so at most one is tracked in deviceId.
     */
    private void startSession() {
        if (deviceId != null) {
            disconnectDevice();
        }

        deviceId = cardMngr.connectDevice(deviceList.getSelectedValue().getReaderName());

        // Picks the separator for the query parameter: "base" becomes "base?card_reader_id=7",
        // while "base?a=1" becomes "base?a=1&card_reader_id=7".
        String urlAddCon = "?";

        if (smProperties.getApplicationUrl().contains(urlAddCon)) {
            urlAddCon = "&";
        }

        openWebpage(URI.create(smProperties.getApplicationUrl() + urlAddCon + "card_reader_id=" + deviceId));

        btnDisconnect.setEnabled(true);

        if (this.cbSetAsDefault.isSelected()) {
            smProperties.setDefaultCardReader(this.deviceList.getSelectedValue().toString());
        }

        // The refresh timer is keyed by deviceId, which disconnectDevice passes back to stop it.
        cardMngr.startRefreshCardDataTimer(deviceList.getSelectedValue(), deviceId);

        // Only a window that is shown can be iconified, which moves it to the tray.
        this.setVisible(true);
        this.setExtendedState(Frame.ICONIFIED);
    }

    private void disconnectDevice() {
        // Resets deviceId so that startSession and close treat the reader as free, and disables
        // Disconnect again.
        cardMngr.stopRefreshCardDataTimer(deviceId);
        cardMngr.disconnectDevice(deviceId);
        deviceId = null;
        btnDisconnect.setEnabled(false);
    }

    private void loadList() {
        // Replaces the whole list with the manager's current readers, so any selection is lost.
        List<ZUAEIDReader> readersList = cardMngr.getConnectedReaders();
        if (deviceListModel == null)
            deviceListModel = new DefaultListModel<ZUAEIDReader>();

        deviceListModel.clear();
        readersList.forEach(it -> deviceListModel.addElement(it));
    }

    private void openWebpage(URI uri) {
        // Does nothing when the desktop or its browse action is unavailable; browser errors are
        // only printed.
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Listens to the list
    private ListSelectionListener listSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {

            // Connect is enabled exactly while a reader is selected, which startSession needs.
            if (deviceList.getSelectedIndex() < 0) {
                btnConnect.setEnabled(false);
            } else {
                btnConnect.setEnabled(true);
            }
        }
    };
}
