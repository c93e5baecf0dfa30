/*
 * Draws a round, borderless Swing button whose look follows a three-state cycle: state 1 is idle
 * and clickable, state 2 is a disabled countdown, and state 3 is connected and clickable. A 16 ms
 * frame timer keeps advancing a shared phase angle, and paintComponent uses that angle to place n
 * translucent circles on a small orbit behind the main disc. A click in state 1 calls
 * startConnectCountdown, which sets state 2, starts the speed ramp in smoothBoost and arms a
 * one-shot timer that later sets state 3 and notifies the listener. A click in state 3 returns to
 * state 1 and notifies. The timers keep running until stopAnimation is called.
 */
package com.seltelio.blue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.Timer;

/**
 * RConnectButton3：圆形连接按钮
 * <p>
 * 1) 状态机：1=极致开启（白色，可点击）、2=连接中（倒计时，禁用）、3=已连接（绿色，可点击）
 * 2) 默认动画：n 个圆沿中心圆路径等角运动，周期决定角速度
 * 3) 点击交互：1→2 自动倒计时并加速，结束切 3；3→1 返回白色
 *
 * 可调参数：
 * 1) 进入 2 后自动切 3 的倒计时：setCountdownSeconds(seconds)
 * 2) 加速倍率：setClickBoostProfile(targetFactor, accelMs, holdMs, decelMs)
 */
public class RConnectButton3 extends JButton {
    /**
     * Receives the state changes caused by clicks or by the countdown ending, never those made
     * through setConnectState; its checked exceptions are rethrown as RuntimeException on the
     * Swing event thread.
     */
    public interface OnConnectStateListener {
        /**
         * 点击触发的状态变化回调（切到 3 或从 3 回到 1 时调用）
         * @param state 新状态：1=极致开启，3=已连接
         */
        void onStateChanged(int state) throws InterruptedException, IOException;
    }

    // 当前状态：1=极致开启，2=...连接中...，3=已连接
    private int currentState = 1;

    // 默认动画（核心参数）
    private int movingCount = 5;                 // 圆内匀速运动的圆数量 n（默认5）
    /**
     * Clamped to at least 1 by setOrbitDivisor; at 260×260 the main radius is 80.6, so the default
     * 6 gives an orbit radius of about 13.4 px.
     */
    private float orbitDivisor = 6f;            // 中心空心圆半径 = 主圆半径 / orbitDivisor（默认6）
    /**
     * At speedFactor 1 each frame adds 2π/6000·16 ≈ 0.0168 rad, so one turn takes 375 frames.
     */
    private int basePeriodMs = 6000;            // 运动圆绕中心圆的周期（毫秒），越大越慢（默认6000）
    /**
     * Advanced only by the frame timer, which pulls it back below one turn by subtracting 2π.
     */
    private double angleRad = 0.0;              // 运动相位角（弧度），内部使用
    /**
     * Written on each tick of smoothBoost's timer and reset to 1 by setConnectState for states 1
     * and 3; in state 2 only the ramp sets it.
     */
    private float speedFactor = 1.0f;           // 速度系数，>1加速、<1减速

    // 点击加速参数
    private float clickBoostFactor = 5.2f;      // 目标期间速度倍率
    /**
     * These durations are set through setClickBoostProfile, which clamps each one to zero or more.
     */
    private int clickAccelMs = 500;             // 加速期
    private int clickHoldMs  = 1700;            // 保持期
    private int clickDecelMs = 800;             // 减速期

    // 连接倒计时（进入 2 后的持续时长与定时器）
    private int countdownSeconds = 3;           // 进入 2 后自动切 3 的秒数
    /**
     * Set when state 2 is entered and read by drawCountdown on every repaint.
     */
    private long countdownEndMs = 0L;           // 结束时间戳（绘制中心数字用）
    /**
     * One-shot; it is stopped and replaced on each 1→2 click, so two finish timers never fire
     * together.
     */
    private Timer countdownFinishTimer;         // 倒计时完成定时器

    // 动画定时器
    private Timer frameTimer;                   // 默认动画定时器（~60FPS）
    /**
     * Replaced on each smoothBoost call, which stops the previous one first so only one ramp
     * writes speedFactor.
     */
    private Timer speedTimer;                   // 速度过渡计时器（点击加速用）

    // 交互状态（视觉轻微反馈，逻辑不变）
    private boolean hover = false;
    /**
     * These only change painting: outside state 2 they raise the main disc's alpha.
     */
    private boolean pressed = false;

    // 颜色
    private Color state1BaseColor   = new Color(255, 255, 255, 185);    // 主圆白色+透明度
    /**
     * The moving circles are painted under the main disc, so only the parts that reach past the
     * disc's edge show in this colour.
     */
    private Color state1MovingColor = new Color(255, 255, 255, 65); // 追逐的白色圆
    private Color state1TextColor   = new Color(45, 100, 244); // #2d64f4

    private Color state2TextColor   = new Color(45, 100, 244); // #2d64f4

    private Color state3BaseColor   = new Color( 0, 220, 100, 190);    // 主圆绿色
    private Color state3MovingColor = new Color( 0, 220, 100, 85 );    // 浅绿色圆

    private Color state3TextColor   = Color.WHITE;

    // 运动圆大小 (相对于主圆的倍数)
    private float movingCircleScale = 1.12f; // 运动圆是主圆的 1.12 倍大小

    // 文案
    private String labelText = "\u6781\u81f4\u5f00\u542f";

    // 外部监听
    private OnConnectStateListener listener;

    /**
     * Fixes the size at 260×260 by setting preferred, minimum and maximum alike. It turns off
     * JButton's own painting so that only paintComponent draws. It then wires the hover and press
     * feedback and the click state machine, starts the frame timer and enters state 1.
     */
    public RConnectButton3() {
        // 约 260×260
        Dimension size = new Dimension(260, 260);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);

        // Without these four calls, the look-and-feel would paint a rectangular background, border
        // and focus ring around the circle.
        setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setOpaque(false);
        setCursor(new Cursor(Cursor.HAND_CURSOR));

        // Used for the centre label; drawCountdown switches to its own larger font.
        setFont(new Font("Microsoft YaHei", Font.BOLD, 24));

        // 交互反馈
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hover = true; repaint();
            }
            @Override
            public void mouseExited(MouseEvent e) {
                // Pressed is cleared as well, so leaving the button while the mouse is still held
                // drops the press highlight.
                hover = false; pressed = false; repaint();
            }
            @Override
            public void mousePressed(MouseEvent e) {
                pressed = true; repaint();
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                pressed = false; repaint();
            }
        });

        // 点击切换状态
        addActionListener(e -> {
            // State 2 needs no branch here: the button is disabled then, and a disabled JButton
            // fires no action.
            if (currentState == 1) {
                // 点击 1 → 2：启动倒计时并在倒计时末切 3
                startConnectCountdown();
            } else if (currentState == 3) {
                // 点击 3 → 1：立即回到极致开启
                setConnectState(1);
                // The state is changed before the callback, so the listener already sees
                // getConnectState() return 1.
                if(listener != null){
                    try {
                        listener.onStateChanged(1);
                    } catch (InterruptedException ee) {
                        throw new RuntimeException(ee);
                    } catch (IOException ee) {
                        throw new RuntimeException(ee);
                    }
                }
            }
        });

        // 启动默认动画
        startFrameTimer();
        // 初始为 1
        setConnectState(1);
    }

    /** 默认动画 ~60FPS，按 basePeriodMs 先调时间，再乘速度系数 */
    private void startFrameTimer() {
        // Stopping any earlier timer keeps two timers from advancing the angle at once.
        if (frameTimer != null) frameTimer.stop();
        frameTimer = new Timer(16, e -> {
            double baseAngularSpeed = 2.0 * Math.PI / basePeriodMs; // 弧度/毫秒
            // Assumes exactly 16 ms between ticks instead of measuring elapsed time, so late ticks
            // slow the motion rather than catching up.
            angleRad += baseAngularSpeed * speedFactor * 16.0;      // 以帧间隔近似
            // One subtraction is enough because a single step stays below 2π; even with period 200
            // and factor 5.2 the step is only about 2.6 rad.
            if (angleRad > 2.0 * Math.PI) angleRad -= 2.0 * Math.PI;
            repaint();
        });
        frameTimer.start();
    }

    /** 1 → 2：启动连接倒计时，倒计时结束自动切 3（倒计时期间加速 → 保持 → 减速） */
    private void startConnectCountdown() {
        // Entering state 2 first disables the button, so no further click can restart the
        // countdown while it runs.
        setConnectState(2);

        // 设置倒计时结束时间（绘制倒计时数字）
        countdownEndMs = System.currentTimeMillis() + countdownSeconds * 1000L;

        // 启动加速 → 保持 → 减速
        startCountdownBoost();

        // 倒计时完成后切到 3
        if (countdownFinishTimer != null) countdownFinishTimer.stop();
        // Fires once after countdownSeconds unless the next countdown, stopAnimation or a
        // setConnectState to 1 or 3 stops it first.
        countdownFinishTimer = new Timer(countdownSeconds * 1000, e -> {
            setConnectState(3);
            if(listener != null){
                try {
                    listener.onStateChanged(3);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        // Without this call the timer would repeat, switching to state 3 and calling the listener
        // again every period.
        countdownFinishTimer.setRepeats(false);
        countdownFinishTimer.start();
    }

    /**
     * 倒计时加速策略（按倒计时总时长 dc 自适应，保证保持期非负）：
     * - 加速期 mc=min(clickAccelMs, dc/3)
     * - 减速期 dd=min(clickDecelMs, dc/3)
     * - 保持期 mh=max(0, dc-mc-dd)，clickHoldMs>0 时不超过它
     */
    private void startCountdownBoost() {
        // For 3 s the defaults give accel 500, decel 800 and hold 1700, so the ramp ends just as
        // state 3 is set; for 1 s they give 333, 333 and 334.
        int totalMs = countdownSeconds * 1000;
        int accelMs = Math.min(clickAccelMs, totalMs / 3);
        int decelMs = Math.min(clickDecelMs, totalMs / 3);
        int holdMs  = Math.max(0, totalMs - accelMs - decelMs);
        if (clickHoldMs > 0) holdMs = Math.min(holdMs, clickHoldMs);
        smoothBoost(clickBoostFactor, accelMs, holdMs, decelMs);
    }

    /**
     * 设置当前状态（不触发回调）
     * @param state 1=极致开启，2=...连接中...，3=已连接，其它值按 1 处理
     */
    public void setConnectState(int state) {
        // 规范到 1/2/3；非法值直接回落到 1
        if (state != 1 && state != 2 && state != 3) state = 1;
        // Leaving state 2 ends the countdown and its ramp, so a reset during the countdown is
        // not followed by a switch to state 3.
        if (state != 2) {
            if (countdownFinishTimer != null) countdownFinishTimer.stop();
            if (speedTimer != null) speedTimer.stop();
        }
        currentState = state;

        if (currentState == 1) {
            // 1：极致开启（白色，可点击）
            labelText = "\u6781\u81f4\u5f00\u542f";
            setEnabled(true);
            // The ramp timer was stopped above, so this base speed stays.
            speedFactor = 1.0f;
        } else if (currentState == 2) {
            // 2：…连接中…（禁用）
            labelText = "";
            // While disabled, the action listener cannot fire, so only the finish timer or an
            // outside call ends state 2.
            setEnabled(false);
        } else {
            // 3：已连接（绿色，可点击）
            labelText = "\u5df2\u8fde\u63a5";
            setEnabled(true);
            speedFactor = 1.0f;
        }
        repaint();
    }

    public int getConnectState() { return currentState; }

    public void setOnConnectStateListener(OnConnectStateListener l) { this.listener = l; }

    // 参数调优接口
    public void setMovingCount(int n) { this.movingCount = Math.max(0, n); repaint(); }
    /**
     * Values below 1 are raised to 1, so the orbit radius never exceeds the main radius.
     */
    public void setOrbitDivisor(float d) { this.orbitDivisor = Math.max(1f, d); repaint(); }
    /**
     * No repaint is needed because the frame timer reads this field on every tick.
     */
    public void setBasePeriodMs(int ms) { this.basePeriodMs = Math.max(200, ms); }
    /**
     * Read when the next countdown starts; a countdown already running keeps its length.
     */
    public void setCountdownSeconds(int seconds) { this.countdownSeconds = Math.max(1, seconds); }
    public void setMovingCircleScale(float scale) {
        this.movingCircleScale = Math.max(0.5f, scale); // 运动圆相对主圆的缩放倍数
        repaint();
    }
    /**
     * 点击加速的速度曲线参数
     * @param targetFactor 目标期间倍率（>1 加速；=1 不变）
     * @param accelMs      加速期
     * @param holdMs       保持期
     * @param decelMs      减速期（回到 1）
     */
    public void setClickBoostProfile(float targetFactor, int accelMs, int holdMs, int decelMs) {
        // A factor below 1 is raised to 1, so the boost target is never slower than base speed.
        this.clickBoostFactor = Math.max(1f, targetFactor);
        this.clickAccelMs = Math.max(0, accelMs);
        this.clickHoldMs  = Math.max(0, holdMs);
        this.clickDecelMs = Math.max(0, decelMs);
    }
    /**
     * Also used in state 2, because paintComponent takes the state-3 colours only in state 3; a
     * null argument keeps the current colour.
     */
    public void setState1Color(Color base, Color moving) {
        if (base != null) this.state1BaseColor = base;
        if (moving != null) this.state1MovingColor = moving;
        repaint();
    }
    public void setState3Color(Color base, Color moving) {
        if (base != null) this.state3BaseColor = base;
        if (moving != null) this.state3MovingColor = moving;
        repaint();
    }
    public void setState1TextColor(Color color) {
        if (color != null) {
            this.state1TextColor = color;
            repaint();
        }
    }
    public void setState2TextColor(Color color) {
        if (color != null) {
            this.state2TextColor = color;
            repaint();
        }
    }
    public void setState3TextColor(Color color) {
        if (color != null) {
            this.state3TextColor = color;
            repaint();
        }
    }

    /** 平滑调整速度（加速 → 保持 → 减速回到 1） */
    private void smoothBoost(float targetFactor, int accelMs, int holdMs, int decelMs) {
        // Stopping the previous ramp first keeps two timers from writing speedFactor at once.
        if (speedTimer != null) speedTimer.stop();

        final long start = System.currentTimeMillis();
        // Starting from the current factor lets a ramp begun in the middle of another continue
        // from that speed without a jump.
        final float startFactor = speedFactor;
        final int total = accelMs + holdMs + decelMs;

        speedTimer = new Timer(16, e -> {
            long elapsed = System.currentTimeMillis() - start;

            // Phases are picked by wall-clock time, so a slow tick jumps ahead in the curve
            // instead of stretching it.
            if (elapsed <= accelMs) {
                float p = (float) elapsed / Math.max(1, accelMs);
                // Ease-out: halfway through the accel phase p becomes 0.75, so a ramp from 1 to
                // 5.2 is already at 4.15.
                p = 1f - (1f - p) * (1f - p);
                speedFactor = startFactor + (targetFactor - startFactor) * p;

            } else if (elapsed <= accelMs + holdMs) {
                speedFactor = targetFactor;

            } else if (elapsed <= total) {
                // The Math.max(1, …) avoids dividing by zero when a phase has length 0.
                float p = (float) (elapsed - accelMs - holdMs) / Math.max(1, decelMs);
                p = p * p; // easeIn
                // Ease-in back toward 1: halfway through the decel phase p is 0.25, giving 5.2 −
                // 4.2·0.25 = 4.15.
                speedFactor = targetFactor + (1f - targetFactor) * p;

            } else {
                // The final tick forces exactly 1 and stops the timer, leaving the base speed in
                // place.
                speedFactor = 1f;
                speedTimer.stop();
            }
            repaint();
        });
        speedTimer.start();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing on a copy keeps the hints, colour and font changes out of the caller's Graphics;
        // the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();

        // 开启抗锯齿与高质量渲染
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        int w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;

        // 主圆占比 62%，圆内匀速圆周运动（n 个圆）围绕中心空心圆
        float targetW = w;
        // Fits a 5:3 box in the component and takes 62% of its width as the disc diameter: at
        // 260×260 the box is 260×156, the diameter 161.2 and r1 80.6.
        float targetH = targetW * 3f / 5f;
        // When the component is too short, the height bounds the box: at 300×120 the box becomes
        // 200×120 and the diameter 124.
        if (targetH > h) { targetH = h; targetW = targetH * 5f / 3f; }
        float diameter = targetW * 0.62f;
        float r1 = diameter / 2f;                   // 主圆半径
        float orbitR = r1 / Math.max(1f, orbitDivisor); // 中心空心圆半径

        // 颜色：3 绿；其余使用状态 1 的白色
        Color baseColor, movingColor;
        // States 1 and 2 share the state-1 colours.
        if (currentState == 3) { baseColor = state3BaseColor; movingColor = state3MovingColor; }
        else                   { baseColor = state1BaseColor; movingColor = state1MovingColor; }

        // hover/pressed 仅在非 2 状态加亮
        if (hover && currentState != 2)   baseColor = increaseAlpha(baseColor, 25);
        // Both can apply while the mouse is held over the button, adding 70 in all: the default
        // alpha 185 becomes 255.
        if (pressed && currentState != 2) baseColor = increaseAlpha(baseColor, 45);

        // 绘制圆内匀速运动的圆（n 个等角围绕中心圆一周）
        if (movingCount > 0) {
            // n circles are spaced 2π/n apart; the default 5 places them 72° apart.
            double step = 2.0 * Math.PI / movingCount;
            g2.setColor(movingColor);
            // The radius is relative to r1, so at the default 1.12 each circle is about 90.3 px
            // and reaches about 23 px past the disc on its far side.
            float movingR = r1 * movingCircleScale; // 运动圆半径（相对于主圆）
            for (int i = 0; i < movingCount; i++) {
                double theta = angleRad + i * step; // 每个圆等角错开
                float mx = (float) (cx + orbitR * Math.cos(theta));
                float my = (float) (cy + orbitR * Math.sin(theta));
                g2.fill(new Ellipse2D.Float(mx - movingR, my - movingR, movingR * 2f, movingR * 2f));
            }
        }

        // 绘制主圆（无圆边）
        g2.setColor(baseColor);
        // Painted after the moving circles, so the disc covers their inner parts.
        g2.fill(new Ellipse2D.Float(cx - r1, cy - r1, r1 * 2f, r1 * 2f));
        
        // 根据状态显示不同内容
        if (currentState == 2) {
            // 状态2：显示倒计时数字
            drawCountdown(g2, cx, cy, r1);
        } else {
            // 其他状态：显示中心文案（居中）
            drawCenterText(g2, cx, cy, labelText);
        }

        g2.dispose();
    }

    private void drawCenterText(Graphics2D g2, float cx, float cy, String text) {
        g2.setFont(getFont());
        
        // 根据当前状态选择不同的文本颜色
        if (currentState == 1) {
            // Any state other than 1 takes the state-3 text colour; this method is only called
            // outside state 2.
            g2.setColor(state1TextColor);
        } else {
            g2.setColor(state3TextColor);
        }
        
        FontMetrics fm = g2.getFontMetrics();
        int textWidth = fm.stringWidth(text);
        float x = cx - textWidth / 2f; // 直接按字符串宽度居中
        // Centres the ascent-plus-descent box on cy: baseline = cy − (ascent + descent)/2 +
        // ascent.
        float y = cy - (fm.getAscent() + fm.getDescent()) / 2f + fm.getAscent();
        g2.drawString(text, x, y);
    }

    private void drawCountdown(Graphics2D g2, float cx, float cy, float r1) {
        // Clamped at zero so that a deadline already passed never yields a negative remainder.
        long remainMs = Math.max(0, countdownEndMs - System.currentTimeMillis());
        // Rounded up, so 2500 ms left shows 3 and 1 ms left shows 1.
        int remainSec = (int) Math.ceil(remainMs / 1000.0);
        // Zero is shown as 1 for any frames painted between the deadline and the finish timer
        // firing.
        if (remainSec < 1) remainSec = 1;
        String text = String.valueOf(remainSec);

        Font oldFont = g2.getFont();
        // 更大字号（只影响显示，不影响逻辑）
        Font countdownFont = new Font("Microsoft YaHei", Font.BOLD, 78);
        g2.setFont(countdownFont);

        // 自适应收窄：目标文字宽度不超过直径的 90%
        FontMetrics fm = g2.getFontMetrics();
        // At r1 80.6 the limit is round(145.08) = 145 px.
        int maxW = Math.round(r1 * 2f * 0.90f);
        int textW = fm.stringWidth(text);
        if (textW > maxW) {
            float scale = (float) maxW / textW;
            // Scales 78 pt by the overflow ratio, with a floor of 20 pt, then measures again so
            // that centring uses the real width.
            int newSize = Math.max(20, Math.round(78f * scale));
            g2.setFont(new Font("Microsoft YaHei", Font.BOLD, newSize));
            fm = g2.getFontMetrics();
            textW = fm.stringWidth(text);
        }

        // 倒计时数字颜色
        g2.setColor(state2TextColor);
        float x = cx - textW / 2f;
        float y = cy - (fm.getAscent() + fm.getDescent()) / 2f + fm.getAscent();
        g2.drawString(text, x, y);

        g2.setFont(oldFont);
    }

    private Color increaseAlpha(Color c, int add) {
        // Clamped to 255 because the Color constructor throws for alpha outside 0–255.
        int a = Math.min(255, c.getAlpha() + add);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    /** 释放资源：停止所有定时器 */
    public void stopAnimation() {
        // After this the circles stop moving; only a new countdown starts timers again, and it
        // does not restart the frame timer.
        if (frameTimer != null)            frameTimer.stop();
        if (speedTimer != null)            speedTimer.stop();
        if (countdownFinishTimer != null)  countdownFinishTimer.stop();
    }

}
