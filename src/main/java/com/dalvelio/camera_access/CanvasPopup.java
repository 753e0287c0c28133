/*
 * Context menu for an image canvas that switches between a live mode and an offline mode. In live
 * mode it offers one item that opens the parameter dialog for the set camera, light and parameter
 * saver. In offline mode it offers copying and saving an image and saving a video from the set
 * OverlayCanvas. Every setter except setParameterSaver rebuilds the items through updateState, so
 * enabled states follow the current camera and canvas, and all instances share one static file
 * chooser.
 */
package com.dalvelio.camera_access;

import com.dalvelio.gui.Adjustable;
import com.dalvelio.gui.Settings;
import com.dalvelio.image.ImageRW;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileFilter;

public class CanvasPopup extends JPopupMenu {

    public CanvasPopup () {
        // live is still false here, so a new popup starts lightweight, in offline mode.
        super.setLightWeightPopupEnabled(! live);
    }

    public void setLive(boolean liveOrNot) {
        live = liveOrNot;
        // Live popups are heavyweight and offline ones lightweight; the menu is rebuilt because
        // each mode has different items.
        super.setLightWeightPopupEnabled(! live); //live popups are heavyweight
        updateState();
    }

    /**
     * Shared by all popups, so the chooser keeps its last folder and selection between save
     * actions.
     */
    private static final JFileChooser jfc = new JFileChooser();

    static {
        jfc.setSelectedFile(new File("image.png"));
        FileFilter f = new ImageRW.ImageFilter();
        jfc.addChoosableFileFilter(f);
        jfc.setFileFilter(f);
        jfc.setAcceptAllFileFilterUsed(false);
        // Only the image filter is offered, with image.png preselected; multi-selection is on, but
        // saving reads only getSelectedFile.
        jfc.setMultiSelectionEnabled(true);
    }

    /**
     * Reads camera, light and parameterSaver at click time, so a later setParameterSaver still
     * reaches the dialog; the anchor is null.
     */
    public void launchParameterAdjuster(ParameterAdjusterDialog.ParamAdjusterCallback pac) {
        ParameterAdjusterDialog.show(
            null, /*anchor*/
            camera,
            light,
            parameterSaver,
            pac
        );
    }

    @Override public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    private boolean live;
    private Camera camera; //only for live popup
    private OverlayCanvas canvas; //only for offline popup

    public void updateState () {
        // Without removeAll, each setter call would append another full set of items.
        removeAll(); //the menu items are rebuilt from scratch
        if (live) {
            JMenuItem parameterItem = new JMenuItem("Camera parameters");
            parameterItem.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent ae) {
                    try {
                        launchParameterAdjuster(new ParameterAdjusterDialog.ParamAdjusterCallback() {
                            @Override public void paramAdjustmentStarted() {
                            }

                            @Override public void paramAdjustmentEnded() {
                            }
                        });
                    } catch (Throwable error) {
                        // Any error, checked or not, leaves the listener as a RuntimeException.
                        throw new RuntimeException(error);
                    }
                }
            });
            // Disabled while no camera is set, for example before setCamera or after
            // setCamera(null).
            parameterItem.setEnabled(camera != null);
            add(parameterItem);
        } else {
            JMenuItem copyOverlaysItem = new JMenuItem("Copy picture with overlays");
            copyOverlaysItem.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    try {
                        // Each offline action returns silently when the canvas holds no offline
                        // image.
                        if (! canvas.hasOfflineImage()) return;
                        // true copies the picture with overlays and false the native-size picture,
                        // matching the two menu labels.
                        canvas.copyToClipBoard(true);
                    } catch (Throwable error) {
                        throw new RuntimeException(error);
                    }
                }
            });
            copyOverlaysItem.setEnabled(canvas != null);
            add(copyOverlaysItem);
            JMenuItem copyNativeItem = new JMenuItem("Copy picture in native size");
            copyNativeItem.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    try {
                        if (! canvas.hasOfflineImage()) return;
                        canvas.copyToClipBoard(false);
                    } catch (Throwable error) {
                        throw new RuntimeException(error);
                    }
                }
            });
            copyNativeItem.setEnabled(canvas != null);
            add(copyNativeItem);
            JMenuItem saveOverlaysItem = new JMenuItem("Save picture with overlays");
            saveOverlaysItem.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    try {
                        if (! canvas.hasOfflineImage()) return;
                        // Declining to overwrite an existing file reopens the chooser, and
                        // cancelling the chooser ends the action. After one write attempt, failed
                        // or not, the loop ends.
                        while (true) {
                            int result = jfc.showSaveDialog((Component) canvas);
                            if (result != JFileChooser.APPROVE_OPTION) return;
                            if (jfc.getSelectedFile().exists()) {
                                // showConfirmDialog also offers No and Cancel, and any answer
                                // other than Yes reopens the chooser rather than ending the
                                // action.
                                result = JOptionPane.showConfirmDialog((Component) canvas, "File already exists, overwrite?");
                                if (result != JOptionPane.YES_OPTION) continue;
                            }
                            try {
                                ImageRW.write(
                                  canvas.getImageWithOverlays(),
                                  jfc.getSelectedFile()
                                );
                            } catch (IOException ex) {
                                // A write error is only shown to the user; the IOException is not
                                // rethrown.
                                JOptionPane.showMessageDialog((Component) canvas, "Error writing file!", "Error", JOptionPane.ERROR_MESSAGE);
                            }
                            break;
                        }
                    } catch (Throwable error) {
                        throw new RuntimeException(error);
                    }
                }
            });
            saveOverlaysItem.setEnabled(canvas != null);
            add(saveOverlaysItem);
            JMenuItem saveNativeItem = new JMenuItem("Save picture in native size");
            saveNativeItem.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    try {
                        if (! canvas.hasOfflineImage()) return;
                        // Same flow as the overlay save, but it writes getImageInNativeSize.
                        while (true) {
                            int result = jfc.showSaveDialog((Component) canvas);
                            if (result != JFileChooser.APPROVE_OPTION) return;
                            if (jfc.getSelectedFile().exists()) {
                                result = JOptionPane.showConfirmDialog((Component) canvas, "File already exists, overwrite?");
                                if (result != JOptionPane.YES_OPTION) continue;
                            }
                            try {
                                ImageRW.write(
                                  canvas.getImageInNativeSize(),
                                  jfc.getSelectedFile()
                                );
                            } catch (IOException ex) {
                                JOptionPane.showMessageDialog((Component) canvas, "Error writing file!", "Error", JOptionPane.ERROR_MESSAGE);
                            }
                            break;
                        }
                    } catch (Throwable error) {
                        throw new RuntimeException(error);
                    }
                }
            });
            saveNativeItem.setEnabled(canvas != null);
            add(saveNativeItem);
            JMenuItem saveVideoItem = new JMenuItem("Save video");
            saveVideoItem.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    try {
                        if (! canvas.hasOfflineImage()) return;
                        // Video saving is handed, with the same event, to the listener the canvas
                        // supplies.
                        canvas.getSaveVideoListener().actionPerformed(e);
                    } catch (Throwable error) {
                        throw new RuntimeException(error);
                    }
                }
            });
            add(saveVideoItem);
            // Enabled only when a canvas is set and it supplies a save-video listener.
            saveVideoItem.setEnabled(canvas != null && canvas.getSaveVideoListener() != null);
        }
    }

    public void setCamera (Camera camera) {
        // Enforced only when assertions are enabled; a null camera is accepted in both modes.
        assert(null == camera || live) : "Tried to assign a camera to an offline pop-up.";
        this.camera = camera;
        updateState();
    }

    public void setCanvas (OverlayCanvas canvas) {
        this.canvas = canvas;
        updateState();
    }

    public void setLight(Adjustable<Double> light) {
        this.light = light;
        updateState();
    }

    /**
     * The default light reports itself unavailable and throws on every other method, so code given
     * this light must check isAvailable first, as CameraSettings does.
     */
    private Adjustable<Double> light = new Adjustable<Double>() {

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public Double getMax() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Double getMin() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Double getValue() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void setValue(Double value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Settings<Double> getSettings() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
    };


    private ParameterSaver parameterSaver;

    /**
     * Does not rebuild the menu, since no item's enabled state depends on the saver.
     */
    public void setParameterSaver(ParameterSaver parameterSaver) {
        this.parameterSaver = parameterSaver;
    }

    /**
     * This interface should be implemented by classes that want to give other objects the ability
     * to save the current camera and light settings and to load stored values.
     */
    public static interface ParameterSaver {

        public void saveCurrentCameraAndLightSettings(Camera camera, Adjustable<Double> light);

        public void loadCameraAndLightSettings(Camera camera, Adjustable<Double> light);
    }

}
