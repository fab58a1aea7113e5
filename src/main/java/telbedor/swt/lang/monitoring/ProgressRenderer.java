/*
 * Custom-draws the third column of a Table. For each painted row whose data is a MonitorItem, it
 * draws a percentage bar when the item has progress, and otherwise a status icon: a spinning
 * segmented circle for RUNNING, a check mark for COMPLETED, a cross for FAILED and an open circle
 * for any other status. A self-rescheduling display timer advances animationFrame every 100 ms and
 * requests a table redraw, and the spinner offsets its segments by that frame. animationRunning is
 * the shared switch: dispose and stopAnimation clear it so the next tick ends the chain, and
 * startAnimation sets it and schedules the timer again.
 */
package telbedor.swt.lang.monitoring;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import telbedor.lang.util.monitoring.MonitorItem;

/**
 * 进度渲染器，负责绘制进度条和动画图标
 * 支持三种状态的图标：已完成（绿色√）、执行中（旋转圆圈）、失败（红色X）
 */
public class ProgressRenderer {
    private static final int PROGRESS_BAR_WIDTH = 80;  // 进度条宽度
    private static final int PROGRESS_BAR_HEIGHT = 16;  // 进度条高度
    private static final int ANIMATION_SIZE = 16;  // 动画区域大小
    /**
     * Also the segment count: the spinner draws 8 arcs of 45 degrees, and the frame counter wraps
     * modulo 8.
     */
    private static final int ANIMATION_FRAMES = 8;  // 动画帧数
    
    private final Table table;
    private final Display display;
    /**
     * Ranges 0 to 7.
     */
    private int animationFrame = 0;
    private boolean animationRunning = false;
    /**
     * Kept so startAnimation can reschedule the same runnable.
     */
    private Runnable animationTimer;
    
    // 颜色定义
    private Color runningColor;      // 执行中颜色
    private Color successColor;      // 成功颜色
    private Color errorColor;        // 错误颜色
    private Color progressBackground; // 进度条背景色
    private Color progressForeground; // 进度条前景色
    
    /**
     * The paint listener is registered and the timer started here, so the table is redrawn every
     * 100 ms from construction on, whether or not any row is running.
     */
    public ProgressRenderer(Table table) {
        this.table = table;
        this.display = table.getDisplay();
        
        createColors();
        setupAnimationTimer();
        setupPaintListener();
    }
    
    /**
     * 获取颜色资源
     */
    private void createColors() {
        // System colors belong to the display and are not disposed by this class.
        runningColor = display.getSystemColor(SWT.COLOR_BLUE);
        successColor = display.getSystemColor(SWT.COLOR_GREEN);
        errorColor = display.getSystemColor(SWT.COLOR_RED);
        progressBackground = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
        progressForeground = display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
    }
    
    /**
     * 设置动画定时器
     */
    private void setupAnimationTimer() {
        animationRunning = true;
        // The timer re-arms itself every 100 ms. The chain ends on the first tick that finds the
        // table disposed or animationRunning false; startAnimation schedules it again.
        display.timerExec(100, animationTimer = new Runnable() {
            public void run() {
                if (!table.isDisposed() && animationRunning) {
                    // Wraps from 7 back to 0.
                    animationFrame = (animationFrame + 1) % ANIMATION_FRAMES;
                    redrawProgressColumn();
                    display.timerExec(100, this);
                }
            }
        });
    }
    
    /**
     * 设置绘制监听器
     */
    private void setupPaintListener() {
        table.addListener(SWT.PaintItem, new Listener() {
            public void handleEvent(Event event) {
                // PaintItem fires per cell; only cells of the progress column are drawn, and rows
                // without data are skipped. Row data of any other type fails the cast below.
                if (event.index == getProgressColumnIndex()) {
                    TableItem item = (TableItem) event.item;
                    MonitorItem monitorItem = (MonitorItem) item.getData();
                    
                    if (monitorItem != null) {
                        drawProgress(event, monitorItem);
                    }
                }
            }
        });
    }
    
    /**
     * 获取进度列的索引
     */
    private int getProgressColumnIndex() {
    	// Fixed to the third column, whatever columns the table has.
    	return 2;
    } 
    
    /**
     * 绘制进度
     */
    private void drawProgress(Event event, MonitorItem monitorItem) {
        GC gc = event.gc;
        Rectangle bounds = event.getBounds();
        
        // 计算绘制区域
        int x = bounds.x + 2;
        // Centres the 16-pixel bar vertically, for example a 24-pixel cell at y=100 gives y = 100
        // + (24-16)/2 = 104.
        int y = bounds.y + (bounds.height - PROGRESS_BAR_HEIGHT) / 2;
        
        if (monitorItem.hasProgress()) {
            // 显示进度条
            drawProgressBar(gc, x, y, monitorItem);
        } else {
            // 显示动画或状态图标
            drawAnimation(gc, x, y, monitorItem.getStatus());
        }
    }
    
    /**
     * 绘制进度条
     */
    private void drawProgressBar(GC gc, int x, int y, MonitorItem monitorItem) {
        // 绘制进度条背景
        gc.setBackground(progressBackground);
        gc.fillRectangle(x, y, PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT);
        gc.setForeground(progressForeground);
        gc.drawRectangle(x, y, PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT);
        
        // 计算进度宽度
        double progress = monitorItem.getProgress();
        // Progress is treated as a fraction: 0.5 gives 40 of 80 pixels and "50%"; the cast
        // truncates, so 0.999 gives 79 pixels and "99%".
        int progressWidth = (int) (progress * PROGRESS_BAR_WIDTH);
        
        // Zero progress shows only the empty frame and "0%".
        if (progressWidth > 0) {
            // 选择进度条颜色
            Color progressColor = getStatusColor(monitorItem.getStatus());
            gc.setBackground(progressColor);
            // Inset by one pixel on each side so the border stays visible.
            gc.fillRectangle(x + 1, y + 1, progressWidth - 2, PROGRESS_BAR_HEIGHT - 2);
        }
        
        // 绘制进度文本
        String progressText = String.format("%d%%", (int) (progress * 100));
        gc.setForeground(progressForeground);
        
        // 居中显示文本
        Point textExtent = gc.textExtent(progressText);
        int textX = x + (PROGRESS_BAR_WIDTH - textExtent.x) / 2;
        int textY = y + (PROGRESS_BAR_HEIGHT - textExtent.y) / 2;
        // Drawn transparent so the fill shows behind the text.
        gc.drawText(progressText, textX, textY, true);
    }
    
    /**
     * 绘制动画或状态图标
     */
    private void drawAnimation(GC gc, int x, int y, MonitorItem.Status status) {
        Color animationColor = getStatusColor(status);
        
        gc.setForeground(animationColor);
        // Lines use the foreground and filled arcs the background, so both are set to the status
        // colour.
        gc.setBackground(animationColor);
        
        if (status == MonitorItem.Status.RUNNING) {
            drawSpinningCircle(gc, x, y);
        } else {
            drawStaticIcon(gc, x, y, status);
        }
    }
    
    /**
     * 绘制旋转圆圈动画
     */
    private void drawSpinningCircle(GC gc, int x, int y) {
        int centerX = x + ANIMATION_SIZE / 2;
        int centerY = y + ANIMATION_SIZE / 2;
        // With a 16-pixel area the radius is 6.
        int radius = ANIMATION_SIZE / 2 - 2;
        
        // 绘制旋转的扇形
        for (int i = 0; i < ANIMATION_FRAMES; i++) {
            // Segment i is shifted by the frame, so each tick rotates the pattern by 45 degrees;
            // at frame 2, segment 0 starts at 90 degrees.
            double angle = 2 * Math.PI * (i + animationFrame) / ANIMATION_FRAMES;
            // Alpha falls from 255 for segment 0 to 255 - 7*255/8 = 32 for segment 7.
            int alpha = 255 - (i * 255 / ANIMATION_FRAMES);  // 渐变透明度
            
            // A Color holds a native resource, so each segment colour is disposed right after its
            // arc is filled.
            Color segmentColor = new Color(display, runningColor.getRed(), 
                                         runningColor.getGreen(), runningColor.getBlue(), alpha);
            gc.setBackground(segmentColor);
            gc.setAlpha(alpha);
            
            // fillArc takes whole degrees.
            int startAngle = (int) (angle * 180 / Math.PI);
            int sweepAngle = 360 / ANIMATION_FRAMES;
            
            gc.fillArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 
                      startAngle, sweepAngle);
            
            segmentColor.dispose();
        }
        // Restores full opacity so later drawing with this GC is not translucent.
        gc.setAlpha(255);
    }
    
    /**
     * 绘制静态状态图标
     */
    private void drawStaticIcon(GC gc, int x, int y, MonitorItem.Status status) {
        int centerX = x + ANIMATION_SIZE / 2;
        int centerY = y + ANIMATION_SIZE / 2;
        // Size 12 makes the check run from (cx-4, cy) to (cx-1, cy+3) to (cx+4, cy-2).
        int size = ANIMATION_SIZE - 4;
        
        switch (status) {
            case COMPLETED:
                // 绘制成功√
                gc.setLineWidth(2);
                gc.drawLine(centerX - size/3, centerY, centerX - size/8, centerY + size/4);
                gc.drawLine(centerX - size/8, centerY + size/4, centerX + size/3, centerY - size/6);
                // The line width is reset so later drawing with this GC uses one-pixel lines.
                gc.setLineWidth(1);
                break;
                
            case FAILED:
                // 绘制失败X
                gc.setLineWidth(2);
                // The cross spans 3 pixels each way from the centre.
                gc.drawLine(centerX - size/4, centerY - size/4, centerX + size/4, centerY + size/4);
                gc.drawLine(centerX + size/4, centerY - size/4, centerX - size/4, centerY + size/4);
                gc.setLineWidth(1);
                break;
                
            default:
                // 默认显示空圆圈
                gc.drawOval(centerX - size/4, centerY - size/4, size/2, size/2);
                break;
        }
    }
    
    /**
     * 根据状态获取颜色
     */
    private Color getStatusColor(MonitorItem.Status status) {
        switch (status) {
            case RUNNING:
                return runningColor;
            case COMPLETED:
                return successColor;
            case FAILED:
                return errorColor;
            // Any status other than the three above uses the normal widget foreground.
            default:
                return progressForeground;
        }
    }
    
    /**
     * 重绘进度列
     */
    public void redrawProgressColumn() {
        if (!table.isDisposed()) {
            // Deferred through asyncExec and redraws the whole table, which fires PaintItem for
            // every visible cell.
            table.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!table.isDisposed()) {
                        table.redraw();
                    }
                }
            });
        }
    }
    
    /**
     * 释放资源
     */
    public void dispose() {
        // Only stops the timer chain; the colours are system colours, so there is nothing to free.
        animationRunning = false;
    }
    
    /**
     * 启动动画
     */
    public void startAnimation() {
        animationRunning = true;
        // The same runnable is scheduled once: a tick still pending is only rescheduled.
        display.timerExec(100, animationTimer);
    }
    
    /**
     * 停止动画
     */
    public void stopAnimation() {
        // Takes effect at the next tick, which ends the chain without rescheduling.
        animationRunning = false;
    }
}
