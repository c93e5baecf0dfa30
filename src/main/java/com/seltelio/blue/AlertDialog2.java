/*
 * Shows an undecorated Swing alert with a title, a wrapped message and up to two buttons,
 * configured through the fluent Builder, whose show() builds and displays the dialog on the event
 * dispatch thread. The constructor builds the whole component tree once: a rounded white card with
 * a grey footer, wrapped in a shadow panel when the screen supports per-pixel translucency. Both
 * buttons, Escape and a window-close request all go through close, which uses an atomic flag so
 * the dialog is disposed and a callback runs at most once. Because the window has no title bar,
 * the title and message areas also serve as drag handles.
 */
package com.seltelio.blue;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class AlertDialog2 {
    private static final int DEFAULT_WIDTH = 456;
    private static final int BODY_MIN_HEIGHT = 133;
    private static final int FOOTER_HEIGHT = 69;
    /**
     * Serves both as the padding kept around the card and as the number of shadow rings that
     * ShadowPanel paints into that padding.
     */
    private static final int SHADOW_SIZE = 9;
    private static final int CARD_ARC = 14;

    private static final Color FOOTER_BG = new Color(234, 234, 234);
    private static final Color PRIMARY = new Color(16, 100, 209);
    /**
     * Resolved once, when the class loads, by scanning the installed fonts; both fonts below are
     * built from it.
     */
    private static final String FONT_FAMILY = findFontFamily();
    private static final Font TITLE_FONT = new Font(FONT_FAMILY, Font.PLAIN, 22);
    private static final Font TEXT_FONT = new Font(FONT_FAMILY, Font.PLAIN, 14);

    /**
     * Kept by reference and read again when a callback fires, so the close lambdas see the action
     * fields as they are at click time, not as they were at construction.
     */
    private final Builder config;
    private final JDialog dialog;
    /**
     * Set by the first close call; every later close call sees true and returns at once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private AlertDialog2(Builder config) {
        this.config = config;
        dialog = new JDialog(config.owner);
        dialog.setUndecorated(true);
        dialog.setModalityType(config.modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        // Stops the window from disposing itself on a close request, so that request reaches the
        // windowClosing listener and goes through close like the other exits.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        buildContent();
    }

    public static Builder builder(Window owner) {
        return new Builder(owner);
    }

    private void buildContent() {
        // The width is raised to at least 360; the text width removes the body's 23-pixel left and
        // right padding, so the default 456 gives 410.
        int cardWidth = Math.max(360, config.width);
        int textWidth = cardWidth - 46;

        JLabel title = new JLabel(value(config.title));
        title.setFont(TITLE_FONT);
        title.setForeground(new Color(20, 20, 20));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);

        JTextArea message = new JTextArea(value(config.message));
        message.setFont(TEXT_FONT);
        message.setForeground(new Color(45, 45, 45));
        message.setEditable(false);
        message.setFocusable(false);
        message.setOpaque(false);
        message.setBorder(null);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        message.setMargin(new Insets(0, 0, 0, 0));
        message.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Giving the area a fixed width with a huge height before asking for its preferred size
        // makes it report the height of the text wrapped at that width; without this, long lines
        // would be measured unwrapped.
        message.setSize(textWidth, Short.MAX_VALUE);
        // An empty message still reserves 18 pixels, so the layout does not collapse.
        int messageHeight = Math.max(18, message.getPreferredSize().height);
        message.setPreferredSize(new Dimension(textWidth, messageHeight));
        // Capping the maximum size stops BoxLayout from stretching the message vertically into the
        // glue's space.
        message.setMaximumSize(new Dimension(textWidth, messageHeight));

        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(new EmptyBorder(18, 23, 14, 23));
        body.add(title);
        body.add(Box.createVerticalStrut(18));
        body.add(message);
        body.add(Box.createVerticalGlue());

        // The height is the top border 18, the title, the strut 18, the message and the bottom
        // border 14, with a floor of 133; a 30-pixel title and a 40-pixel message give 120, which
        // is raised to 133.
        int bodyHeight = Math.max(BODY_MIN_HEIGHT, 18 + title.getPreferredSize().height + 18 + messageHeight + 14);
        body.setPreferredSize(new Dimension(cardWidth, bodyHeight));

        // One row with as many equal-width columns as buttons are added, 26 pixels apart, so a
        // single button fills the whole bar.
        JPanel buttonBar = new JPanel(new GridLayout(1, 0, 26, 0));
        buttonBar.setOpaque(false);
        buttonBar.setBorder(new EmptyBorder(17, 28, 17, 28));
        buttonBar.setPreferredSize(new Dimension(cardWidth, FOOTER_HEIGHT));

        // Kept outside the branch so that it can become the root pane's default button after
        // packing.
        RoundedButton positive = null;
        // Null or blank text leaves a button out; with the builder defaults only the positive
        // button appears, and a blank positive text leaves no button except the one for negative
        // text, if that is set.
        if (hasText(config.positiveText)) {
            positive = new RoundedButton(config.positiveText, PRIMARY, new Color(13, 91, 193), new Color(10, 78, 168), Color.WHITE);
            positive.addActionListener(e -> close(config.positiveAction));
            buttonBar.add(positive);
        }
        if (hasText(config.negativeText)) {
            RoundedButton negative = new RoundedButton(config.negativeText, new Color(250, 250, 250), new Color(244, 244, 244), new Color(234, 234, 234), new Color(35, 35, 35));
            negative.addActionListener(e -> close(config.negativeAction));
            buttonBar.add(negative);
        }

        DialogCard card = new DialogCard();
        card.setLayout(new BorderLayout());
        card.setPreferredSize(new Dimension(cardWidth, bodyHeight + FOOTER_HEIGHT));
        card.add(body, BorderLayout.CENTER);
        card.add(buttonBar, BorderLayout.SOUTH);

        if (supportsPerPixelTranslucency()) {
            // A fully transparent window background lets the area around the card show through, so
            // only the painted shadow is visible there.
            dialog.setBackground(new Color(0, 0, 0, 0));
            ShadowPanel root = new ShadowPanel();
            root.setLayout(new BorderLayout());
            // This border reserves exactly the strip in which ShadowPanel draws its rings.
            root.setBorder(new EmptyBorder(SHADOW_SIZE, SHADOW_SIZE, SHADOW_SIZE, SHADOW_SIZE));
            root.add(card, BorderLayout.CENTER);
            dialog.setContentPane(root);
        } else {
            dialog.setBackground(Color.WHITE);
            dialog.setContentPane(card);
        }

        // The window is packed before it is positioned, because setLocationRelativeTo centers
        // using the window's final size.
        dialog.pack();
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(config.owner);
        if (positive != null) {
            // Enter then clicks the positive button from anywhere in the dialog.
            dialog.getRootPane().setDefaultButton(positive);
        }
        bindEscape();
        installDrag(body, title, message);

        // A close request from the system is handled like the negative button.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(config.negativeAction);
            }
        });
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus, and it runs the negative
     * action through close.
     */
    private void bindEscape() {
        JRootPane root = dialog.getRootPane();
        KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(esc, "close");
        root.getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(config.negativeAction);
            }
        });
    }

    /**
     * One adapter is shared by all the given components; it moves the window by the pointer's
     * screen displacement since the press, so the position does not depend on which component was
     * grabbed.
     */
    private void installDrag(JComponent... components) {
        MouseAdapter dragger = new MouseAdapter() {
            private Point mouseStart;
            private Point dialogStart;

            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    mouseStart = e.getLocationOnScreen();
                    dialogStart = dialog.getLocation();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // A drag that began with any button other than the left one has no starting point,
                // so it is ignored.
                if (mouseStart == null || dialogStart == null) return;
                Point now = e.getLocationOnScreen();
                // For example, with the dialog at (100,100), a press at (500,300) and a drag to
                // (520,310), the dialog moves to (120,110).
                dialog.setLocation(dialogStart.x + now.x - mouseStart.x, dialogStart.y + now.y - mouseStart.y);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                mouseStart = null;
                dialogStart = null;
            }
        };
        for (JComponent component : components) {
            component.addMouseListener(dragger);
            component.addMouseMotionListener(dragger);
        }
    }

    /**
     * Disposes first and then runs the action; a runtime exception from the action is printed
     * instead of reaching the event thread, and calls after the first do nothing, so Escape after
     * a button click has no effect.
     */
    private void close(Runnable action) {
        if (!closed.compareAndSet(false, true)) return;
        dialog.dispose();
        if (action != null) {
            try {
                action.run();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void showDialog() {
        // The dialog is centered again just before it is shown; for an application-modal dialog,
        // setVisible blocks until close disposes it.
        dialog.setLocationRelativeTo(config.owner);
        dialog.setVisible(true);
    }

    private static boolean supportsPerPixelTranslucency() {
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        return device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
    }

    /**
     * Returns the installed spelling of the first family in the preference list, compared without
     * regard to case, or the logical sans-serif font if none is installed.
     */
    private static String findFontFamily() {
        String[] preferred = {"Microsoft YaHei UI", "Microsoft YaHei", "PingFang SC", "Noto Sans CJK SC", "Source Han Sans SC", "SansSerif"};
        String[] installed = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String wanted : preferred) {
            for (String actual : installed) {
                if (wanted.equalsIgnoreCase(actual)) return actual;
            }
        }
        return Font.SANS_SERIF;
    }

    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds the settings with their defaults: a preset title and positive-button text, no negative
     * button, width DEFAULT_WIDTH and modal on.
     */
    public static final class Builder {
        private final Window owner;
        private String title = "提示";
        private String message = "";
        private String positiveText = "确定";
        private Runnable positiveAction;
        private String negativeText;
        private Runnable negativeAction;
        private int width = DEFAULT_WIDTH;
        private boolean modal = true;

        private Builder(Window owner) {
            this.owner = owner;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder positiveButton(String text, Runnable action) {
            this.positiveText = text;
            this.positiveAction = action;
            return this;
        }

        public Builder negativeButton(String text, Runnable action) {
            this.negativeText = text;
            this.negativeAction = action;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        /**
         * On the event thread the dialog is built and shown at once, and a modal dialog blocks the
         * caller until it is closed; from any other thread it is queued and show returns
         * immediately.
         */
        public void show() {
            Runnable task = () -> new AlertDialog2(this).showDialog();
            if (SwingUtilities.isEventDispatchThread()) {
                task.run();
            } else {
                SwingUtilities.invokeLater(task);
            }
        }
    }

    /**
     * Because the panel is not opaque, its own painting supplies the background: a white rounded
     * card, then the footer band filled while clipped to the card, so the lower corners stay
     * rounded.
     */
    private static final class DialogCard extends JPanel {
        DialogCard() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Painting is done on a copy of the graphics, so the hints and clip set here do not
            // affect the children painted afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Shape card = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), CARD_ARC, CARD_ARC);
            g2.setColor(Color.WHITE);
            g2.fill(card);
            Shape oldClip = g2.getClip();
            g2.clip(card);
            g2.setColor(FOOTER_BG);
            g2.fillRect(0, getHeight() - FOOTER_HEIGHT, getWidth(), FOOTER_HEIGHT);
            g2.setClip(oldClip);
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /**
     * Draws SHADOW_SIZE rounded outlines around the card inset, from the outermost to the
     * innermost, each shifted 2 pixels down so the shadow falls below the card.
     */
    private static final class ShadowPanel extends JPanel {
        ShadowPanel() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(2f));
            int x = SHADOW_SIZE;
            int y = SHADOW_SIZE;
            int w = getWidth() - SHADOW_SIZE * 2;
            int h = getHeight() - SHADOW_SIZE * 2;
            for (int i = SHADOW_SIZE; i >= 1; i--) {
                // The outer ring (i=9) gets strength 1/9, so alpha rounds to 2; the inner ring
                // (i=1) gets strength 1 and alpha 15, so the shadow fades outward.
                float strength = 1f - (i - 1f) / SHADOW_SIZE;
                int alpha = Math.round(2f + 13f * strength * strength);
                g2.setColor(new Color(0, 0, 0, alpha));
                g2.drawRoundRect(x - i, y - i + 2, w + i * 2 - 1, h + i * 2 - 1, CARD_ARC + i, CARD_ARC + i);
            }
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /**
     * A button that paints its own rounded fill; the pressed color takes priority over the hover
     * color, which takes priority over the normal color.
     */
    private static final class RoundedButton extends JButton {
        private final Color normal;
        private final Color hover;
        private final Color pressed;

        RoundedButton(String text, Color normal, Color hover, Color pressed, Color foreground) {
            super(text);
            this.normal = normal;
            this.hover = hover;
            this.pressed = pressed;
            setFont(TEXT_FONT);
            setForeground(foreground);
            setFocusPainted(false);
            setBorderPainted(false);
            // With the look-and-feel background, border and focus ring turned off,
            // super.paintComponent draws only the text over the custom fill.
            setContentAreaFilled(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setMargin(new Insets(0, 0, 0, 0));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ButtonModel model = getModel();
            g2.setColor(model.isPressed() ? pressed : (model.isRollover() ? hover : normal));
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
            g2.dispose();
            super.paintComponent(g);
        }
    }
}
