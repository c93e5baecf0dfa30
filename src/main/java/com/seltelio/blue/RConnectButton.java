/*
 * Draws a Swing button as a round disc with a ring of translucent circles orbiting its center, and
 * moves through three states: 1 disconnected, 2 counting down, 3 connected. A 16 ms frame timer
 * advances a shared angle that paintComponent reads on every repaint, while a separate speed timer
 * eases a speed multiplier up and back down during the countdown. startConnectCountdown enters
 * state 2, stores an end timestamp that drawCountdown turns into whole seconds, and schedules a
 * one-shot timer that holds at zero for 350 ms before calling the finish listener. The button
 * stays in state 2 after that callback until the caller sets another state, and the frame timer
 * keeps running until stopAnimation is called.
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

import javax.swing.JButton;
import javax.swing.Timer;

/**
 * RConnectButton 连接按钮（圆形+三态+状态化配色+状态树）
 * 状态数：3（1断开、2连接中、3已连接）
 * 状态1（断开）：展示「开启蓝山」
 * 状态2（连接中）：仅展示倒计时（默认3秒），无状态文字
 * 状态3（已连接）：展示「已连接」
 */
public class RConnectButton extends JButton {

    // ==================== 状态系统 ====================
    // 状态树：1=断开连接 → 2=连接中（动画+倒计时） → 3=已连接
    private int currentState = 1;

    // ==================== 动效与形状 ====================
    private int movingCount = 5;                 // 运动小圆数量
    /**
     * Orbit radius of the small circles' centers; the setter and paintComponent both keep the
     * divisor at least 1, so the orbit never exceeds R1.
     */
    private float orbitDivisor = 6.0f;          // 轨道分频：轨道半径 = R1 / orbitDivisor
    /**
     * Time for one full revolution at speedFactor 1; the setter floors it at 200 ms and the next
     * frame tick picks it up.
     */
    private int basePeriodMs = 6000;            // 常规公转周期
    /**
     * Advanced only by the frame timer and read by paintComponent; kept within one turn so it does
     * not grow without bound.
     */
    private double angleRad = 0;                // 当前角度
    /**
     * Multiplies the angular step; smoothBoost ramps it and cancelConnectCountdown and
     * setConnectState reset it to 1.
     */
    private float speedFactor = 1.0f;           // 速度倍率

    // 点击加速参数
    private float clickBoostFactor = 5.2f;      // 点击目标倍率
    /**
     * These three durations feed startCountdownBoost; with the default 3 s countdown they become
     * 500 + 1700 + 800 = 3000 ms, so the ramp ends exactly when the count reaches zero.
     */
    private int clickAccelMs = 500;             // 加速时长
    private int clickHoldMs = 1700;             // 保持时长
    private int clickDecelMs = 800;             // 减速时长

    // ==================== 倒计时设置 ====================
    private int countdownSeconds = 3;           // 默认3秒
    /**
     * Wall-clock time in epoch milliseconds, compared against the current time on every repaint in
     * state 2.
     */
    private long countdownEndMs = 0L;           // 倒计时结束时间点
    private Timer frameTimer;
    private Timer speedTimer;
    /**
     * One-shot timer that fires once countdownSeconds have passed; it creates the zero-hold timer
     * below.
     */
    private Timer countdownFinishTimer;         // 结束检测
    private Timer countdownZeroHoldTimer;       // 归零停留计时器
    /**
     * Hover and pressed only brighten the disc in paintComponent; the click itself arrives through
     * the action listener.
     */
    private boolean hover = false;
    private boolean pressed = false;

    // ==================== 配色设置 ====================
    // 状态1（断开态）
    private Color state1BaseColor = new Color(255, 255, 255, 185);
    private Color state1MovingColor = new Color(255, 255, 255, 65);
    private Color state1TextColor = new Color(45, 100, 244);

    // 状态2（连接中，仅倒计时文字）
    private Color state2TextColor = new Color(45, 100, 244);
    // 状态3（已连接态）
    private Color state3BaseColor = new Color(0, 220, 100, 190);
    private Color state3MovingColor = new Color(0, 220, 100, 85);
    private Color state3TextColor = Color.WHITE;

    // 显示倍率
    private float movingCircleScale = 1.12f;

    // 中间文字
    private String labelText = "开启蓝山";

    // ==================== 回调接口 ====================
    public interface OnButtonClickListener {
        void onClick(int currentState); // 点击时返回当前状态，方便业务判断
    }

    private OnButtonClickListener clickListener;

    // 倒计时结束回调
    public interface OnCountdownFinishListener {
        void onCountdownFinished();
    }

    private OnCountdownFinishListener countdownFinishListener;

    // ==================== 构造方法 ====================
    public RConnectButton() {
        // Preferred, minimum and maximum are all 260 square, but painting still scales to whatever
        // size the layout assigns.
        setPreferredSize(new Dimension(260, 260));
        setMinimumSize(new Dimension(260, 260));
        setMaximumSize(new Dimension(260, 260));
        setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setOpaque(false);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        setFont(new Font("Microsoft YaHei", Font.BOLD, 24));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hover = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hover = false;
                // Clearing pressed on exit stops a press that is dragged off the button from
                // leaving the brighter look behind.
                pressed = false;
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                pressed = true;
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                pressed = false;
                repaint();
            }
        });

        // 触发点击回调
        addActionListener(e -> {
            // A disabled JButton fires no action events, so the listener only ever receives state
            // 1 or 3 from a click.
            if (clickListener != null) {
                clickListener.onClick(currentState);
            }
        });

        startFrameTimer();
        // Runs after the frame timer starts; cancelConnectCountdown copes with timers that are
        // still null at this point.
        setConnectState(1);
    }

    // ==================== 动画启动 ====================
    private void startFrameTimer() {
        if (frameTimer != null) frameTimer.stop();
        // Each tick assumes exactly 16 ms has passed rather than measuring elapsed time, so a slow
        // event thread slows the spin.
        frameTimer = new Timer(16, e -> {
            // With 6000 ms the step is 2π/6000 × 16 ≈ 0.0168 rad per tick, or about 0.087 rad at
            // the 5.2 boost.
            double baseAngularSpeed = 2 * Math.PI / basePeriodMs; // rad/ms
            angleRad += baseAngularSpeed * speedFactor * 16.0;
            if (angleRad > 2 * Math.PI) angleRad -= 2 * Math.PI;
            repaint();
        });
        frameTimer.start();
    }

    // ==================== 核心：倒计时逻辑 ====================
    /**
     * 开始连接倒计时
     */
    public void startConnectCountdown() {
        // 1. 切换到连接中状态
        setConnectState(2);
        // 2. 设置倒计时结束时间点
        countdownEndMs = System.currentTimeMillis() + countdownSeconds * 1000L;
        // 3. 启动倒计时期间加速
        startCountdownBoost();
        // 4. 重置结束检测计时器
        if (countdownFinishTimer != null) countdownFinishTimer.stop();
        // Stopping both timers means a countdown restarted before finishing cannot fire the
        // earlier run's finish callback.
        if (countdownZeroHoldTimer != null) countdownZeroHoldTimer.stop();

        // 5. 倒计时结束任务（countdownSeconds 秒后触发）
        countdownFinishTimer = new Timer(countdownSeconds * 1000, e -> {
            // 立即刷新一次，确保 UI 显示 0
            repaint();
            // 在 0 上停留 350ms，让用户看清倒计时归零，然后触发完成回调
            countdownZeroHoldTimer = new Timer(350, e2 -> {
                // The listener is read when the hold ends, so one set during the countdown is the
                // one called.
                if (countdownFinishListener != null) {
                    countdownFinishListener.onCountdownFinished();
                }
            });
            countdownZeroHoldTimer.setRepeats(false);
            countdownZeroHoldTimer.start();
        });
        countdownFinishTimer.setRepeats(false); // 仅执行一次
        countdownFinishTimer.start();
    }

    /**
     * 停止倒计时及加速
     */
    public void cancelConnectCountdown() {
        // Stops the pending finish and hold timers and the speed ramp, but leaves the current
        // state unchanged.
        if (countdownFinishTimer != null) countdownFinishTimer.stop();
        if (countdownZeroHoldTimer != null) countdownZeroHoldTimer.stop();
        // 停止加速
        if (speedTimer != null) speedTimer.stop();
        speedFactor = 1.0f;
        repaint();
    }

    /**
     * 启动倒计时期间的平滑加速
     */
    private void startCountdownBoost() {
        int totalMs = countdownSeconds * 1000;
        // Accel and decel are each capped at a third of the countdown; for 1 s that is 333 ms
        // each, leaving 334 ms to hold.
        int accelMs = Math.min(clickAccelMs, totalMs / 3);   // 不超过总时长的 1/3
        int decelMs = Math.min(clickDecelMs, totalMs / 3);
        int holdMs = Math.max(0, totalMs - accelMs - decelMs);
        // A hold of 0 leaves the cap off, so the hold then fills whatever time the ramps leave.
        if (clickHoldMs > 0) {
            holdMs = Math.min(holdMs, clickHoldMs);
        }
        smoothBoost(clickBoostFactor, accelMs, holdMs, decelMs);
    }

    /**
     * 设置连接状态（自动适配样式/停止倒计时）
     */
    public void setConnectState(int state) {
        // Stored before the branches; an unknown value is overwritten when the recursive call sets
        // state 1.
        currentState = state;
        // 状态树适配：根据状态设置文字/样式/行为
        if (state == 1) {
            // 状态1：停止倒计时
            cancelConnectCountdown();
            labelText = "开启蓝山";
            setEnabled(true); // 断开态可点击
            speedFactor = 1.0f;
        } else if (state == 2) {
            // 状态2：无状态文字，仅倒计时
            labelText = "";
            // Disabling blocks repeat clicks and also switches off the hover and press highlight
            // in paintComponent.
            setEnabled(false); // 连接中禁用点击，避免重复触发
        } else if (state == 3) {
            // 状态3：已连接
            cancelConnectCountdown();
            labelText = "已连接";
            setEnabled(true);  // 已连接可点击
            speedFactor = 1.0f;
        } else {
            // 异常状态，回退到断开态
            setConnectState(1);
            return;
        }
        repaint(); // 重绘
    }

    /**
     * 获取当前状态（1/2/3）
     */
    public int getConnectState() {
        return currentState;
    }

    // ==================== 回调/动效方法 ====================
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * 设置倒计时结束回调
     */
    public void setOnCountdownFinishListener(OnCountdownFinishListener listener) {
        this.countdownFinishListener = listener;
    }

    /**
     * Ramps speedFactor through three timed phases measured from the wall clock at call time,
     * restarting any ramp already running.
     */
    private void smoothBoost(float targetFactor, int accelMs, int holdMs, int decelMs) {
        if (speedTimer != null) speedTimer.stop();
        long start = System.currentTimeMillis();
        float startFactor = speedFactor;
        int totalMs = accelMs + holdMs + decelMs;

        speedTimer = new Timer(16, e -> {
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed <= accelMs) {
                // max(1, ...) avoids division by zero when a phase length is 0; in that case the
                // phase is skipped on the next tick.
                float p = (float) elapsed / Math.max(1, accelMs);
                // Ease-out curve: at half the accel time p = 0.5 becomes 0.75, so with defaults
                // speed = 1 + 4.2 × 0.75 = 4.15.
                p = 1 - (1 - p) * (1 - p);
                speedFactor = startFactor + (targetFactor - startFactor) * p;
            } else if (elapsed <= accelMs + holdMs) {
                speedFactor = targetFactor;
            } else if (elapsed <= totalMs) {
                float p = (float) (elapsed - accelMs - holdMs) / Math.max(1, decelMs);
                p = p * p;
                // Ease-in from the target back down to 1.0, not to startFactor, so a ramp begun
                // mid-boost still settles at normal speed.
                speedFactor = targetFactor + (1.0f - targetFactor) * p;
            } else {
                speedFactor = 1.0f;
                // The timer stops itself after forcing speed to 1, so no ramp keeps running once
                // it is done.
                speedTimer.stop();
            }
            repaint();
        });
        speedTimer.start();
    }

    // ==================== 绘制方法 ====================
    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy so the rendering hints and fonts set here do not leak into Swing's own
        // Graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        int w = getWidth();
        int h = getHeight();
        float cx = w / 2.0f;
        float cy = h / 2.0f;

        // 尺寸计算
        float targetW = w;
        // Fits a 5:3 box inside the component and sizes the disc from its width, so a tall
        // component does not enlarge the disc.
        float targetH = targetW * 3f / 5f;
        if (targetH > h) {
            targetH = h;
            targetW = targetH * 5f / 3f;
        }
        // For 260 × 260: width 260, height 156, diameter 161.2, R1 80.6, R2 about 13.4, and moving
        // radius about 90.3.
        float diameter = targetW * 0.62f;
        float R1 = diameter / 2f;
        float R2 = R1 / Math.max(1.0f, orbitDivisor);

        // 配色选择
        Color baseColor;
        Color movingColor;
        if (currentState == 3) {
            baseColor = state3BaseColor;
            movingColor = state3MovingColor;
        } else { // 状态1/2（均用断开态配色）
            baseColor = state1BaseColor;
            movingColor = state1MovingColor;
        }

        // 交互效果（状态2连接中禁用交互）
        if (hover && currentState != 2)
            baseColor = increaseAlpha(baseColor, 25);
        if (pressed && currentState != 2)
            baseColor = increaseAlpha(baseColor, 45);

        // 绘制运动小圆
        if (movingCount > 0) {
            // Spreads the circles evenly, for example 72° apart for five.
            double step = 2 * Math.PI / movingCount;
            g2.setColor(movingColor);
            float r = R1 * movingCircleScale;    // 运动圆等比例放大后的半径
            for (int i = 0; i < movingCount; i++) {
                double theta = angleRad + i * step;
                float xs = (float) (cx + R2 * Math.cos(theta));
                float ys = (float) (cy + R2 * Math.sin(theta));
                // The moving circles are drawn before the disc and are larger than it, so the disc
                // covers their middle and only a shifting rim shows around its edge.
                g2.fill(new Ellipse2D.Float(
                        xs - r,
                        ys - r,
                        r * 2f,
                        r * 2f
                ));
            }
        }

        // 绘制固定大圆（背景）
        g2.setColor(baseColor);
        g2.fill(new Ellipse2D.Float(
                cx - R1,
                cy - R1,
                R1 * 2f,
                R1 * 2f
        ));

        // 绘制文字：状态2显示倒计时，其他显示标签文字
        if (currentState == 2) {
            // State 2 shows only the number, and labelText is empty there.
            drawCountdown(g2, cx, cy, R1);
        } else {
            drawCenterText(g2, cx, cy, labelText);
        }

        g2.dispose();
    }

    /**
     * 绘制中间状态文字（状态1/3用）
     */
    private void drawCenterText(Graphics2D g2, float cx, float cy, String text) {
        // 使用当前字体（默认在构造函数中设置为24pt）
        g2.setFont(getFont());
        // 根据状态设定文字颜色（断开态文字色 / 已连接文字色）
        if (currentState == 1) {
            // Any state other than 1 that reaches here uses the connected text color.
            g2.setColor(state1TextColor);
        } else {
            g2.setColor(state3TextColor);
        }
        FontMetrics fm = g2.getFontMetrics();
        int textWidth = fm.stringWidth(text);
        float x = cx - (textWidth / 2f);
        // Places the baseline so that the ascent-plus-descent box is centered on cy.
        float y = cy - ((fm.getAscent() + fm.getDescent()) / 2f) + fm.getAscent();
        g2.drawString(text, x, y);
    }

    /**
     * 绘制倒计时大字号文字（状态2专用）
     */
    private void drawCountdown(Graphics2D g2, float cx, float cy, float R1) {
        // 计算剩余秒数
        long remainMs = countdownEndMs - System.currentTimeMillis();
        // Rounds up, so 2001 ms shows 3 and 1 ms shows 1; only 0 or less shows 0, which the hold
        // timer keeps visible for 350 ms.
        int remainSec = remainMs <= 0 ? 0 : (int) Math.ceil(remainMs / 1000.0);
        String text = String.valueOf(remainSec);

        // 使用自适应字号以确保数字能被大圆容纳
        Font oldFont = g2.getFont();
        Font countdownFont = new Font("Microsoft YaHei", Font.BOLD, 78);
        g2.setFont(countdownFont);
        FontMetrics fm = g2.getFontMetrics();

        // 可用宽度为大圆直径的 90%
        int maxW = Math.round((R1 * 2f) * 0.9f);

        int textW = fm.stringWidth(text);
        if (textW > maxW) {
            // 根据宽度比例缩小字号
            float scale = (float) maxW / textW;
            // Shrinks the 78-point size by the width ratio but never below 20 points, so very long
            // text can still overflow.
            int newSize = Math.max(20, Math.round(78 * scale));
            g2.setFont(new Font("Microsoft YaHei", Font.BOLD, newSize));
            fm = g2.getFontMetrics();
            textW = fm.stringWidth(text);
        }

        // 使用状态2的文字颜色
        g2.setColor(state2TextColor);
        float x = cx - (textW / 2f);
        float y = cy - ((fm.getAscent() + fm.getDescent()) / 2f) + fm.getAscent();
        g2.drawString(text, x, y);
        // 恢复原始字体，避免污染后续绘制
        g2.setFont(oldFont);
    }

    private Color increaseAlpha(Color c, int add) {
        // Alpha is capped at 255, since Color rejects larger components.
        int a = Math.min(255, c.getAlpha() + add);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    // ==================== 资源释放 ====================
    public void stopAnimation() {
        // Stops every timer, including the frame timer, so the orbit freezes and no countdown
        // callback will fire.
        if (frameTimer != null) frameTimer.stop();
        if (speedTimer != null) speedTimer.stop();
        if (countdownFinishTimer != null) countdownFinishTimer.stop();
        if (countdownZeroHoldTimer != null) countdownZeroHoldTimer.stop();
    }

    // ==================== 配置方法 ====================
    public void setMovingCount(int movingCount) {
        // Zero turns off the moving circles, because paintComponent skips the loop.
        this.movingCount = Math.max(0, movingCount);
        repaint();
    }

    public void setOrbitDivisor(float orbitDivisor) {
        this.orbitDivisor = Math.max(1.0f, orbitDivisor);
        repaint();
    }

    public void setBasePeriodMs(int basePeriodMs) {
        // No repaint is needed because the next frame tick reads the new period.
        this.basePeriodMs = Math.max(200, basePeriodMs);
    }

    /**
     * 设置倒计时时长（秒）
     */
    public void setCountdownSeconds(int countdownSeconds) {
        // Read only when a countdown starts, so a running countdown keeps its old length.
        this.countdownSeconds = Math.max(1, countdownSeconds);
    }

    public void setMovingCircleScale(float scale) {
        this.movingCircleScale = Math.max(0.5f, scale);
        repaint();
    }

    /**
     * Negative durations become 0, and a boost below 1 becomes 1 so the ramp never slows the
     * orbit.
     */
    public void setClickBoostProfile(float boostFactor, int accelMs, int holdMs, int decelMs) {
        this.clickBoostFactor = Math.max(1.0f, boostFactor);
        this.clickAccelMs = Math.max(0, accelMs);
        this.clickHoldMs = Math.max(0, holdMs);
        this.clickDecelMs = Math.max(0, decelMs);
    }

    public void setState1Color(Color base, Color moving) {
        // A null argument keeps that color unchanged, so either color can be updated on its own.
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
        // A null color is ignored and nothing is repainted.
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
}
