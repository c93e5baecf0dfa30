/*
 * Shows a blocking, modal, undecorated Swing alert with a gradient header, a type icon, a wrapped
 * message and one or two buttons, and returns how it was closed. Callers configure a Builder, or
 * use showMessage or showConfirm, and call show, which builds the dialog on the event dispatch
 * thread, waiting through invokeAndWait when called from another thread. The constructor assembles
 * the header, body and button row, sizes the window from an estimate of message rows rather than
 * from layout, and wires Escape and window-close. Every way the dialog closes itself goes through
 * finish, which records the Result, disposes the window so the modal setVisible call returns, and
 * then runs the matching Runnable.
 */
package com.seltelio.blue;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.GridBagLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * AlertDialog
 * Swing 弹窗组件。在非 EDT 线程调用时，通过 SwingUtilities.invokeAndWait 在 EDT 上创建并显示窗口。
 */
public final class AlertDialog extends JDialog {
    /**
     * Selects the glyph drawn by TypeIcon; a null passed to the builder or to the icon becomes
     * INFO.
     */
    public enum Type {
        INFO, SUCCESS, WARNING, ERROR, QUESTION
    }

    /**
     * POSITIVE and NEGATIVE come from the two buttons. CLOSED comes from the header close button,
     * Escape or a window-close request, and show also returns it when the calling thread is
     * interrupted while waiting.
     */
    public enum Result {
        POSITIVE, NEGATIVE, CLOSED
    }

    /**
     * Primary accent, used for the header gradient start, the primary button fill and the INFO and
     * QUESTION icon color.
     */
    private static final Color BLUE = Color.decode("#4464F4");
    private static final Color BLUE_LIGHT = new Color(105, 145, 255);
    private static final Font FONT = new Font("Microsoft YaHei", Font.PLAIN, 14);
    private static final Font FONT_BOLD = new Font("Microsoft YaHei", Font.BOLD, 14);

    /**
     * Copied from the builder. When false, the close button is hidden and Escape and window-close
     * requests are ignored, so only a button can end the dialog.
     */
    private final boolean cancellable;
    /**
     * Starts as CLOSED and is overwritten by finish before dispose, so open reads whichever
     * outcome ended the dialog.
     */
    private Result result = Result.CLOSED;
    /**
     * Grab offset in dialog coordinates during a header drag. It is null when no press is active,
     * which turns stray drag events into no-ops.
     */
    private Point dragPoint;

    /**
     * Builds and lays out the window; it must run on the event dispatch thread, which showDialog
     * arranges.
     */
    private AlertDialog(final Builder builder) {
        super(resolveOwner(builder.parent), Dialog.ModalityType.APPLICATION_MODAL);
        this.cancellable = builder.cancellable;
        setUndecorated(true);
        // Closing is left to the windowClosing listener, so a non-cancellable dialog can refuse
        // it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
        // A fully transparent background lets the rounded card and shadow show through. Where the
        // platform cannot make the window translucent this call throws, and the window keeps an
        // opaque background.
        try { setBackground(new Color(0, 0, 0, 0)); } catch (UnsupportedOperationException ignored) { }
        setContentPane(createRoot(builder));
        // Height comes from calculateHeight rather than pack, so it has to stay in step with the
        // header heights and paddings used in createHeader, createBody and createBottom.
        setSize(builder.width, calculateHeight(builder));
        // A null owner centers the dialog on the screen.
        setLocationRelativeTo(resolveOwner(builder.parent));
        installWindowActions(builder);
    }

    /**
     * Parent may be null, a window, or any component inside a window; it only decides the owner
     * and the position.
     */
    public static Builder builder(final Component parent) {
        return new Builder(parent);
    }

    /**
     * Blocks until the user closes the one-button INFO dialog and returns how it was closed.
     */
    public static Result showMessage(final Component parent, final String title, final String message) {
        return builder(parent)
                .type(Type.INFO)
                .title(title)
                .message(message)
                .positiveButton("确定")
                .show();
    }

    /**
     * Negative is added before positive, so the right-aligned row shows cancel to the left of
     * confirm. The result is POSITIVE only when confirm is pressed.
     */
    public static Result showConfirm(final Component parent, final String title, final String message) {
        return builder(parent)
                .type(Type.QUESTION)
                .title(title)
                .message(message)
                .negativeButton("取消")
                .positiveButton("确定")
                .show();
    }

    /**
     * On the event dispatch thread it runs directly, and setVisible on the modal dialog blocks in
     * a nested event loop until dispose. From any other thread it hands construction and display
     * to the EDT through invokeAndWait and waits for it.
     */
    private static Result showDialog(final Builder builder) {
        if (SwingUtilities.isEventDispatchThread()) {
            return new AlertDialog(builder).open();
        }

        // The result and any failure cross back from the EDT through these holders; the result
        // defaults to CLOSED.
        final AtomicReference<Result> resultRef = new AtomicReference<Result>(Result.CLOSED);
        final AtomicReference<RuntimeException> errorRef = new AtomicReference<RuntimeException>();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        resultRef.set(new AlertDialog(builder).open());
                    } catch (RuntimeException e) {
                        errorRef.set(e);
                    }
                }
            });
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so callers can still see it, and reports CLOSED without
            // waiting for the user.
            Thread.currentThread().interrupt();
            return Result.CLOSED;
        } catch (final Exception e) {
            throw new IllegalStateException("无法显示 AlertDialog", e);
        }
        if (errorRef.get() != null) {
            throw errorRef.get();
        }
        return resultRef.get();
    }

    /**
     * Blocks while the modal dialog is visible, then returns the result that finish stored.
     */
    private Result open() {
        setVisible(true);
        return result;
    }

    private JPanel createRoot(final Builder builder) {
        // Outer transparent layer that paints only the drop shadow. Its empty border of 7 px on
        // three sides and 14 px at the bottom leaves room for the shadow around the card.
        JPanel root = new JPanel(new BorderLayout()) {
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                enableQuality(g2);
                int w = getWidth(), h = getHeight();
                // Soft layered shadow.
                g2.setColor(new Color(0, 0, 0, 22));
                // The second rect is darker and inset further and lower, so the two translucent
                // layers fade outward and reach further below the card than beside it.
                g2.fillRoundRect(4, 6, w - 8, h - 10, 24, 24);
                g2.setColor(new Color(0, 0, 0, 48));
                g2.fillRoundRect(9, 12, w - 18, h - 20, 22, 22);
                g2.dispose();
            }
        };
        root.setOpaque(false);
        root.setBorder(BorderFactory.createEmptyBorder(7, 7, 14, 7));

        // White rounded card holding the header, body and buttons. The outline is drawn at w-1 and
        // h-1 so the 1 px stroke stays inside the component bounds.
        JPanel card = new JPanel(new BorderLayout()) {
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                enableQuality(g2);
                int w = getWidth(), h = getHeight();
                g2.setColor(Color.WHITE);
                g2.fillRoundRect(0, 0, w, h, 20, 20);
                g2.setColor(new Color(229, 234, 245));
                g2.setStroke(new BasicStroke(1f));
                g2.drawRoundRect(0, 0, w - 1, h - 1, 20, 20);
                g2.dispose();
            }
        };
        card.setOpaque(false);
        card.add(createHeader(builder), BorderLayout.NORTH);
        card.add(createBody(builder), BorderLayout.CENTER);
        card.add(createBottom(builder), BorderLayout.SOUTH);

        root.add(card, BorderLayout.CENTER);
        return root;
    }

    /**
     * Its preferred height has to match the header term of calculateHeight: 112 with a subtitle,
     * 96 without.
     */
    private JPanel createHeader(final Builder builder) {
        final JPanel header = new JPanel(new BorderLayout()) {
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                enableQuality(g2);
                int w = getWidth(), h = getHeight();
                GradientPaint gp = new GradientPaint(0, 0, BLUE, w, h, BLUE_LIGHT);
                g2.setPaint(gp);
                // Filling 20 px past the bottom pushes the lower rounded corners outside the clip.
                // Only the top corners come out rounded, and the band meets the body with a
                // straight edge.
                g2.fillRoundRect(0, 0, w, h + 20, 20, 20);
                g2.setColor(new Color(255, 255, 255, 18));
                // Faint white circles lie partly outside the bounds. The last two are placed
                // relative to the right edge, so they follow the width.
                g2.fillOval(-48, 10, 118, 118);
                g2.setColor(new Color(255, 255, 255, 22));
                g2.fillOval(w - 125, -58, 145, 145);
                g2.setColor(new Color(255, 255, 255, 11));
                g2.fillOval(w - 230, 45, 105, 105);
                g2.dispose();
            }
        };
        header.setOpaque(false);
        header.setPreferredSize(new Dimension(0, hasText(builder.subtitle) ? 112 : 96));

        header.setBorder(BorderFactory.createEmptyBorder(20, 28, 15, 18));

        JPanel titleRow = new JPanel(new BorderLayout(12, 0));
        titleRow.setOpaque(false);

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 14, 0));
        left.setOpaque(false);
        TypeIcon icon = new TypeIcon(builder.type);
        left.add(icon);

        JPanel textBox = new JPanel();
        textBox.setOpaque(false);
        textBox.setLayout(new BoxLayout(textBox, BoxLayout.Y_AXIS));

        // Only a null title falls back to the default text; an empty or blank title shows an empty
        // label.
        JLabel titleLabel = new JLabel(safeText(builder.title, "提示"));
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(new Font("Microsoft YaHei", Font.BOLD, 25));
        textBox.add(titleLabel);

        // The same hasText test decides the header height here and in calculateHeight, so a blank
        // subtitle adds neither a label nor height.
        if (hasText(builder.subtitle)) {
            textBox.add(Box.createVerticalStrut(5));
            JLabel subtitleLabel = new JLabel(builder.subtitle.trim());
            subtitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            subtitleLabel.setForeground(new Color(255, 255, 255, 220));
            subtitleLabel.setFont(new Font("Microsoft YaHei", Font.PLAIN, 13));
            textBox.add(subtitleLabel);
        }
        left.add(textBox);

        final HeaderCloseButton closeButton = new HeaderCloseButton();
        // Hidden for non-cancellable dialogs. When visible, it reports CLOSED with the close
        // action, the same as Escape.
        closeButton.setVisible(cancellable);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finish(Result.CLOSED, builder.closeAction);
            }
        });

        titleRow.add(left, BorderLayout.WEST);
        // The GridBagLayout box keeps the button at its 34x34 size, centered on the row's height.
        JPanel closeBox = new JPanel(new GridBagLayout());
        closeBox.setOpaque(false);
        closeBox.add(closeButton);
        titleRow.add(closeBox, BorderLayout.EAST);
        header.add(titleRow, BorderLayout.CENTER);

        // Drag listeners go on the header and its text-bearing children but not on the close
        // button, so pressing the close button never starts a move.
        installDragSupport(header);
        installDragSupport(titleRow);
        installDragSupport(left);
        installDragSupport(textBox);
        installDragSupport(titleLabel);
        return header;
    }

    /**
     * The message area is read-only and never takes keyboard focus, which leaves Enter to the root
     * pane's default button.
     */
    private JPanel createBody(final Builder builder) {
        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        body.setBorder(BorderFactory.createEmptyBorder(20, 32, 12, 32));

        JTextArea messageArea = new JTextArea(safeText(builder.message, ""));
        messageArea.setEditable(false);
        messageArea.setFocusable(false);
        messageArea.setOpaque(false);
        messageArea.setBorder(null);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setForeground(new Color(55, 65, 81));
        messageArea.setFont(FONT);
        // Rows come from the same estimate that calculateHeight uses, so the text area's preferred
        // height and the window height agree.
        messageArea.setRows(calculateMessageRows(builder.message));
        messageArea.setColumns(32);
        body.add(messageArea, BorderLayout.CENTER);
        return body;
    }

    /**
     * The negative button exists only when its text is non-blank. The positive button is always
     * added, falling back to the default label when its text is null or blank.
     */
    private JPanel createBottom(final Builder builder) {
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        bottom.setOpaque(false);
        bottom.setBorder(BorderFactory.createEmptyBorder(2, 28, 22, 28));

        if (hasText(builder.negativeText)) {
            DialogButton negative = new DialogButton(builder.negativeText.trim(), false);
            negative.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    finish(Result.NEGATIVE, builder.negativeAction);
                }
            });
            bottom.add(negative);
        }

        DialogButton positive = new DialogButton(hasText(builder.positiveText) ? builder.positiveText.trim() : "确定", true);
        positive.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finish(Result.POSITIVE, builder.positiveAction);
            }
        });
        bottom.add(positive);
        // Making the positive button the default lets Enter trigger POSITIVE.
        getRootPane().setDefaultButton(positive);
        return bottom;
    }

    /**
     * Window-close requests and Escape both map to finish(CLOSED) with the close action, and both
     * are ignored when the dialog is not cancellable.
     */
    private void installWindowActions(final Builder builder) {
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (cancellable) {
                    finish(Result.CLOSED, builder.closeAction);
                }
            }
        });

        JRootPane rootPane = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Escape work wherever the focus is inside the dialog.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "alert-close");
        rootPane.getActionMap().put("alert-close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (cancellable) {
                    finish(Result.CLOSED, builder.closeAction);
                }
            }
        });
    }

    /**
     * Moves the undecorated window by hand. For example, a press at dialog point (30, 20) stores
     * that offset, and dragging to screen point (530, 320) places the dialog at (500, 300),
     * keeping the grabbed point under the cursor. Converting into dialog coordinates keeps the
     * offset correct whichever child was pressed.
     */
    private void installDragSupport(final Component component) {
        MouseAdapter adapter = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                dragPoint = SwingUtilities.convertPoint(component, e.getPoint(), AlertDialog.this);
            }

            public void mouseDragged(MouseEvent e) {
                if (dragPoint == null) return;
                Point screen = e.getLocationOnScreen();
                setLocation(screen.x - dragPoint.x, screen.y - dragPoint.y);
            }

            public void mouseReleased(MouseEvent e) {
                dragPoint = null;
            }
        };
        component.addMouseListener(adapter);
        component.addMouseMotionListener(adapter);
    }

    /**
     * The isDisplayable check makes any call after dispose a no-op, so the first outcome wins and
     * no second action runs. The result is stored before dispose so open returns it. The action
     * runs afterward, and any RuntimeException it throws is printed instead of propagated.
     */
    private void finish(Result newResult, Runnable action) {
        if (!isDisplayable()) return;
        result = newResult;
        dispose();
        if (action != null) {
            try {
                action.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Header (112 or 96), plus body (22 px per row plus 34, at least 88), plus 78 for the buttons
     * and padding. For example, a short message without a subtitle gives 2 rows, a body of max(88,
     * 78) = 88, and 96 + 88 + 78 = 262. Seven rows with a subtitle give 112 + 188 + 78 = 378.
     */
    private static int calculateHeight(Builder builder) {
        int rows = calculateMessageRows(builder.message);
        int headerHeight = hasText(builder.subtitle) ? 112 : 96;
        int bodyHeight = Math.max(88, rows * 22 + 34);
        return headerHeight + bodyHeight + 78;
    }

    /**
     * Estimates wrapped rows at 30 characters per row. Carriage returns are dropped, and the -1
     * limit keeps trailing empty lines, which count one row each. Each line counts ceil(length /
     * 30), with at least 1. For example, a 65-character line plus a trailing newline gives 3 + 1 =
     * 4. The total is clamped to 2..7, and null or blank text gives 2.
     */
    private static int calculateMessageRows(String message) {
        if (!hasText(message)) return 2;
        String normalized = message.replace("\r", "");
        String[] lines = normalized.split("\n", -1);
        int rows = 0;
        for (String line : lines) {
            rows += Math.max(1, (line.length() + 29) / 30);
        }
        return Math.max(2, Math.min(rows, 7));
    }

    /**
     * A Window is its own owner, and another component yields its enclosing window, or null if it
     * has none. A null parent gives an ownerless dialog.
     */
    private static Window resolveOwner(Component parent) {
        if (parent instanceof Window) return (Window) parent;
        return parent == null ? null : SwingUtilities.getWindowAncestor(parent);
    }

    /**
     * Shared by every custom painter: antialiasing, quality rendering and pure stroke control for
     * smooth rounded shapes and glyphs.
     */
    private static void enableQuality(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /**
     * Null, empty and whitespace-only strings all count as having no text.
     */
    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Replaces only null; empty and blank strings pass through unchanged.
     */
    private static String safeText(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Collects the options for a dialog. Each call to show builds a new dialog from the current
     * settings, so one builder can show several.
     */
    public static final class Builder {
        private final Component parent;
        private Type type = Type.INFO;
        private String title = "提示";
        private String subtitle = "";
        private String message = "";
        private String positiveText = "确定";
        /**
         * Null by default, so there is no negative button unless negativeButton is called with
         * non-blank text.
         */
        private String negativeText;
        private Runnable positiveAction;
        private Runnable negativeAction;
        private Runnable closeAction;
        private boolean cancellable = true;
        /**
         * Default width in pixels. Only width() clamps, and this default already lies inside its
         * 380..620 range.
         */
        private int width = 440;

        private Builder(Component parent) {
            this.parent = parent;
        }

        public Builder type(Type type) {
            // Null falls back to INFO, so the icon switch always has a value.
            this.type = type == null ? Type.INFO : type;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Also replaces the action, so calling this after positiveButton(text, action) clears that
         * action.
         */
        public Builder positiveButton(String text) {
            return positiveButton(text, null);
        }

        public Builder positiveButton(String text, Runnable action) {
            this.positiveText = text;
            this.positiveAction = action;
            return this;
        }

        public Builder negativeButton(String text) {
            return negativeButton(text, null);
        }

        public Builder negativeButton(String text, Runnable action) {
            this.negativeText = text;
            this.negativeAction = action;
            return this;
        }

        public Builder onClose(Runnable action) {
            this.closeAction = action;
            return this;
        }

        public Builder cancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder width(int width) {
            // Clamps to 380..620: 300 becomes 380 and 800 becomes 620.
            this.width = Math.max(380, Math.min(width, 620));
            return this;
        }

        /**
         * Blocks the caller until the dialog closes, whether called from the EDT or from another
         * thread.
         */
        public Result show() {
            return AlertDialog.showDialog(this);
        }
    }

    /**
     * Fixed 50 px white circle with a type-specific glyph. SUCCESS and ERROR use drawn strokes;
     * the other types use a centered character.
     */
    private static final class TypeIcon extends JComponent {
        private final Type type;

        private TypeIcon(Type type) {
            this.type = type == null ? Type.INFO : type;
            setOpaque(false);
            setPreferredSize(new Dimension(50, 50));
            setMinimumSize(new Dimension(50, 50));
            setMaximumSize(new Dimension(50, 50));
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            enableQuality(g2);
            // Centers the largest square that fits, so the circle stays round even if the layout
            // gives a non-square size.
            int size = Math.min(getWidth(), getHeight());
            int x = (getWidth() - size) / 2;
            int y = (getHeight() - size) / 2;
            g2.setColor(Color.WHITE);
            g2.fillOval(x, y, size, size);
            g2.setColor(new Color(255, 255, 255, 92));
            g2.setStroke(new BasicStroke(1.2f));
            // The outline is drawn at size-1 so the stroke stays within the square.
            g2.drawOval(x, y, size - 1, size - 1);
            g2.setColor(iconColor(type));
            g2.setStroke(new BasicStroke(2.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            switch (type) {
                case SUCCESS:
                    // Check mark: a short stroke down-right to (cx-3, cy+7), then a longer stroke
                    // up to the right.
                    g2.drawLine(cx - 10, cy, cx - 3, cy + 7);
                    g2.drawLine(cx - 3, cy + 7, cx + 11, cy - 8);
                    break;
                case WARNING:
                    g2.setFont(new Font("Microsoft YaHei", Font.BOLD, 27));
                    // Passing height minus 1 moves the glyph up by at most one pixel.
                    drawCentered(g2, "!", getWidth(), getHeight() - 1);
                    break;
                case ERROR:
                    g2.drawLine(cx - 8, cy - 8, cx + 8, cy + 8);
                    g2.drawLine(cx + 8, cy - 8, cx - 8, cy + 8);
                    break;
                case QUESTION:
                    g2.setFont(new Font("Microsoft YaHei", Font.BOLD, 27));
                    drawCentered(g2, "?", getWidth(), getHeight() - 1);
                    break;
                case INFO:
                default:
                    g2.setFont(new Font("Microsoft YaHei", Font.BOLD, 25));
                    drawCentered(g2, "i", getWidth(), getHeight() - 1);
                    break;
            }
            g2.dispose();
        }

        /**
         * Stroke and glyph color per type. QUESTION and INFO fall through to the same blue.
         */
        private static Color iconColor(Type type) {
            switch (type) {
                case SUCCESS: return new Color(5, 150, 105);
                case WARNING: return new Color(217, 119, 6);
                case ERROR: return new Color(220, 38, 38);
                case QUESTION:
                case INFO:
                default: return BLUE;
            }
        }
    }

    /**
     * Rounded button painted by hand. Primary buttons are filled blue with white text; secondary
     * ones are light grey with a grey outline. The hover and pressed fields only pick the fill.
     */
    private static final class DialogButton extends JButton {
        private final boolean primary;
        private boolean hover;
        private boolean pressed;

        private DialogButton(String text, boolean primary) {
            super(text);
            this.primary = primary;
            setPreferredSize(new Dimension(108, 40));
            setMinimumSize(new Dimension(108, 40));
            setMaximumSize(new Dimension(140, 40));
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFont(FONT_BOLD);
            setForeground(primary ? Color.WHITE : new Color(75, 85, 99));
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                // Leaving the button also clears pressed, so dragging off it removes the pressed
                // look.
                public void mouseExited(MouseEvent e) { hover = false; pressed = false; repaint(); }
                // Disabled buttons never show the pressed look.
                public void mousePressed(MouseEvent e) { if (isEnabled()) { pressed = true; repaint(); } }
                public void mouseReleased(MouseEvent e) { pressed = false; repaint(); }
            });
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            enableQuality(g2);
            int w = getWidth(), h = getHeight();
            // The precedence is disabled, then pressed, then hover, then normal. Only the primary
            // style has a disabled color.
            if (primary) {
                if (!isEnabled()) {
                    g2.setColor(new Color(177, 187, 226));
                } else if (pressed) {
                    g2.setColor(new Color(48, 76, 218));
                } else if (hover) {
                    g2.setColor(new Color(86, 120, 255));
                } else {
                    g2.setColor(BLUE);
                }
            } else {
                if (pressed) {
                    g2.setColor(new Color(229, 231, 235));
                } else if (hover) {
                    g2.setColor(new Color(243, 244, 246));
                } else {
                    g2.setColor(new Color(249, 250, 251));
                }
            }
            g2.fillRoundRect(0, 0, w, h, 14, 14);
            if (!primary) {
                g2.setColor(new Color(209, 213, 219));
                g2.setStroke(new BasicStroke(1f));
                g2.drawRoundRect(0, 0, w - 1, h - 1, 14, 14);
            }
            g2.dispose();
            // Called after the custom fill so the superclass, with content-area filling turned
            // off, draws the label text on top without its own background.
            super.paintComponent(g);
        }
    }

    /**
     * Header close control: a white cross with a translucent round highlight on hover and press.
     */
    private static final class HeaderCloseButton extends JButton {
        private boolean hover;
        private boolean pressed;

        private HeaderCloseButton() {
            setPreferredSize(new Dimension(34, 34));
            setMinimumSize(new Dimension(34, 34));
            setMaximumSize(new Dimension(34, 34));
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText("关闭");
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                public void mouseExited(MouseEvent e) { hover = false; pressed = false; repaint(); }
                // Unlike DialogButton, pressed is set here without an enabled check.
                public void mousePressed(MouseEvent e) { pressed = true; repaint(); }
                public void mouseReleased(MouseEvent e) { pressed = false; repaint(); }
            });
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            enableQuality(g2);
            if (hover || pressed) {
                g2.setColor(pressed ? new Color(255, 255, 255, 44) : new Color(255, 255, 255, 28));
                g2.fillOval(1, 1, getWidth() - 2, getHeight() - 2);
            }
            g2.setColor(Color.WHITE);
            g2.setStroke(new BasicStroke(2.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The same center is used for both axes, which relies on the button being square, as
            // its fixed 34x34 size makes it.
            int c = getWidth() / 2;
            g2.drawLine(c - 6, c - 6, c + 6, c + 6);
            g2.drawLine(c + 6, c - 6, c - 6, c + 6);
            g2.dispose();
        }
    }

    /**
     * Centers text horizontally by its advance width and vertically by line height, then adds the
     * ascent because drawString takes the baseline. For example, height 49, font height 36 and
     * ascent 29 give y = 6 + 29 = 35.
     */
    private static void drawCentered(Graphics2D g2, String text, int width, int height) {
        FontMetrics fm = g2.getFontMetrics();
        int x = (width - fm.stringWidth(text)) / 2;
        int y = (height - fm.getHeight()) / 2 + fm.getAscent();
        g2.drawString(text, x, y);
    }
}
