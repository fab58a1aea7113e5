/*
 * Builds a monitoring view inside a caller-supplied composite: a status row on top, then a
 * vertical sash with a MonitorTable above and a log area (toggle button plus LogViewer) below.
 * setMonitorable swaps the observed Monitorable: it moves a single listener from the old source to
 * the new one and hands the source to the table. That listener's callbacks and the table selection
 * both feed updateStatus, refreshTable and updateLogDisplay, which re-check disposal and defer
 * their widget work through asyncExec. The shared showAllLogs flag and selectedItem decide whether
 * the log area lists every log of the source or only the selected item's logs. create builds the
 * panel from an ActionContext and registers it by the thing's name.
 */
package telbedor.swt.lang.monitoring;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.util.monitoring.LogEntry;
import telbedor.lang.util.monitoring.MonitorEvent;
import telbedor.lang.util.monitoring.MonitorItem;
import telbedor.lang.util.monitoring.MonitorListener;
import telbedor.lang.util.monitoring.Monitorable;
import telbedor.swt.design.Designer;

/**
 * 监控面板 - 集成MonitorTable和LogViewer
 * 支持从Monitorable获取监控数据并显示
 */
public class MonitoringPanel {
    /**
     * The panel takes over this composite: its layout is replaced, its disposal triggers
     * dispose(), and getControl returns it.
     */
    private final Composite parent;

    /**
     * Null until setMonitorable is called; updateStatus and the all-logs branch of
     * updateLogDisplay check for null.
     */
    private Monitorable monitorable;
    private MonitorTable monitorTable;
    private LogViewer logViewer;
    private Label statusLabel;
    private Button toggleLogButton;
    /**
     * True lists every log of the source, false only the selected item's logs; the button label
     * names the mode a click switches to.
     */
    private boolean showAllLogs = true;
    /**
     * First row of the latest table selection, or null when nothing is selected.
     */
    private MonitorItem selectedItem;
    
    // 保存监听器引用以便移除
    private final List<MonitorListener> listeners = new CopyOnWriteArrayList<>();
    
    /**
     * No source is attached here, so the status update queued during construction shows text only
     * if setMonitorable runs before that runnable does.
     */
    public MonitoringPanel(Composite parent) {
        this.parent = parent;
        createControls();
    }
    
    /**
     * 创建控件
     */
    private void createControls() {
        // 设置主布局
        GridLayout mainLayout = new GridLayout(1, false);
        mainLayout.marginWidth = 0;
        mainLayout.marginHeight = 0;
        mainLayout.verticalSpacing = 2;
        // Replaces any layout the composite already had; zero margins let the panel fill it edge
        // to edge.
        parent.setLayout(mainLayout);
        
        // 添加dispose监听器
        parent.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent disposeEvent) {
                dispose();
            }
        });
        
        // 创建状态栏
        createStatusBar();
        
        // 创建垂直分隔器 
        SashForm verticalSash = new SashForm(parent, SWT.VERTICAL);
        verticalSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // 创建监控表格
        createMonitorTable(verticalSash);
        
        // 创建日志区域容器
        Composite logComposite = new Composite(verticalSash, SWT.NONE);
        logComposite.setLayout(new GridLayout());
        
        // 创建日志控制区域
        createLogControls(logComposite);
        
        // 创建日志查看器
        createLogViewer(logComposite);
        
        // 设置垂直分隔比例
        verticalSash.setWeights(new int[] { 40, 60 });
    }
    
    /**
     * 创建状态栏
     */
    private void createStatusBar() {
        Composite statusComposite = new Composite(parent, SWT.NONE);
        statusComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        // Two columns: a fixed caption and a status label that stretches to the remaining width.
        GridLayout statusLayout = new GridLayout(2, false);
        statusLayout.marginWidth = 5;
        statusLayout.marginHeight = 5;
        statusComposite.setLayout(statusLayout);
        
        Label nameLabel = new Label(statusComposite, SWT.NONE);
        nameLabel.setText("监控对象: ");
        
        statusLabel = new Label(statusComposite, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Runs after statusLabel exists, because the queued runnable writes to it.
        updateStatus();
    }
    
    /**
     * 创建监控表格
     */
    private void createMonitorTable(Composite parent) {
        monitorTable = new MonitorTable(parent);
        
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableData.heightHint = 200; // 配置表格高度
        monitorTable.getControl().setLayoutData(tableData);
        
        // 添加监控项选择监听器
        monitorTable.addSelectionListener(new MonitorTable.SelectionListener() {
            public void selectionChanged(MonitorItem[] selectedItems) {
                if (selectedItems == null || selectedItems.length == 0) {
                    selectedItem = null;
                } else {
                    // Only the first selected row drives the log view; further selected rows are
                    // ignored.
                    selectedItem = selectedItems[0]; // 取第一个选中项
                }
                // Called even in all-logs mode, where the rebuilt log list ignores selectedItem.
                updateLogDisplay();
            }
        });
    }
    
    /**
     * 创建日志控制按钮
     */
    private void createLogControls(Composite parent) {
        Composite logControlComposite = new Composite(parent, SWT.NONE);
        logControlComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false));
        
        GridLayout controlLayout = new GridLayout(2, false);
        controlLayout.marginWidth = 5;
        controlLayout.marginHeight = 2;
        logControlComposite.setLayout(controlLayout);
        
        // 日志显示控制标签 
        Label logLabel = new Label(logControlComposite, SWT.NONE);
        logLabel.setText("日志显示: ");
        
        // 切换日志显示按钮
        toggleLogButton = new Button(logControlComposite, SWT.PUSH);
        toggleLogButton.setText("显示全部日志");
        // Flips the mode, relabels the button and rebuilds the log list in that order.
        toggleLogButton.addListener(SWT.Selection, event -> {
            showAllLogs = !showAllLogs;
            updateLogButtonText();
            updateLogDisplay();
        });
        // Overrides the text set above so the label matches the initial showAllLogs value.
        updateLogButtonText();
    }
    
    /**
     * 创建日志查看器
     */
    private void createLogViewer(Composite parent) {
        logViewer = new LogViewer(parent, SWT.NONE);
        
        GridData logData = new GridData(SWT.FILL, SWT.FILL, true, true);
        logData.heightHint = 250; // 配置日志查看器的默认高度
        logViewer.setLayoutData(logData);
    }
    
    /**
     * 设置事件监听
     */
    private void setupListeners() {
        // 创建UI更新监听器
        MonitorListener uiListener = new MonitorListener() {
            @Override
            public void onStarted(MonitorEvent event) {
                updateStatus();
            }
            
            @Override
            public void onStopped(MonitorEvent event) {
                updateStatus();
            }
            
            @Override
            public void monitorItemCreated(MonitorEvent event) {
                refreshTable();
            }
            
            @Override
            public void monitorItemUpdated(MonitorEvent event) {
                refreshTable();
            }
            
            @Override
            public void monitorItemRemoved(MonitorEvent event) {
                refreshTable();
            }
            
            @Override
            public void logEntryAdded(MonitorEvent event) {
                updateLogDisplay();
            }
        };
        
        monitorable.addMonitorListener(uiListener);
        // Remembered so setMonitorable and dispose can unregister it.
        listeners.add(uiListener);
    }
    
    /**
     * 更新状态显示
     */
    private void updateStatus() {
        // Skips queuing once disposed; the runnable checks again because disposal can happen
        // between posting and running.
        if (parent.isDisposed()) return;
        
    	Display.getDefault().asyncExec(() -> {
            if (parent.isDisposed() || monitorable == null) return;
            
            // Simple class name plus item count, for example a source class named Job with 3 items
            // gives "Job - 条目数量: 3".
            String statusText = monitorable.getClass().getSimpleName();
            if (monitorable.getMonitorItems() != null) {
                statusText += " - 条目数量: " + monitorable.getMonitorItems().size();
            }
            statusLabel.setText(statusText);
            // Re-lays out the parent so the label's width follows the new text.
            parent.layout();
        });
    }
    
    /**
     * 刷新表格
     */
    private void refreshTable() {
        if (parent.isDisposed()) return;
        
    	Display.getDefault().asyncExec(() -> {
            if (parent.isDisposed()) return;
            monitorTable.refresh();
        });
    }
    
    /**
     * 更新日志显示
     */
    private void updateLogDisplay() {
        if (parent.isDisposed()) return;
        
    	Display.getDefault().asyncExec(() -> {
            if (parent.isDisposed()) return;
            
            // Each call rebuilds the whole list, so a single new log entry re-adds every entry.
            logViewer.clearLogs();
            
            if (showAllLogs) {
                // 显示所有日志
                List<LogEntry> allLogs = monitorable != null ? monitorable.getAllLogs() : null;
                if (allLogs != null) {
                    for (LogEntry logEntry : allLogs) {
                        logViewer.addLog(logEntry);
                    }
                }
            } else if (selectedItem != null) {
                // 显示选中条目的日志
                List<LogEntry> itemLogs = selectedItem.getLogs();
                if (itemLogs != null) {
                    for (LogEntry logEntry : itemLogs) {
                        logViewer.addLog(logEntry);
                    }
                }
            }
        });
    }
    
    /**
     * 更新日志按钮文本
     */
    private void updateLogButtonText() {
        if (toggleLogButton != null && !toggleLogButton.isDisposed()) {
            toggleLogButton.setText(showAllLogs ? "显示选定条目日志" : "显示全部日志");
        }
    }
    
    /**
     * 获取主控件
     */
    public Composite getControl() {
        return parent;
    }
    
    /**
     * 释放资源
     */
    public void dispose() {
        // 移除事件监听器
        for (MonitorListener listener : listeners) {
            monitorable.removeMonitorListener(listener);
        }
        listeners.clear();
        
        // 释放子组件
        if (monitorTable != null) {
            monitorTable.dispose();
        }
        if (logViewer != null) {
            logViewer.dispose();
        }
    }
    
    /**
     * 设置监控对象
     */
    public void setMonitorable(Monitorable newMonitorable) {
        // 移除旧的监听器
        if (monitorable != null) {
            // The old source must lose the listener before the reference is replaced, or it would
            // keep driving this panel.
            for (MonitorListener listener : listeners) {
                monitorable.removeMonitorListener(listener);
            }
        }
        
        // 更新引用
        this.monitorable = newMonitorable;
        // Cleared after removal so a null new source leaves no stale listener behind.
        listeners.clear();
        
        // 设置新的监听器
        if (newMonitorable != null) {
            setupListeners();
        }
        
        // 更新组件
        monitorTable.setMonitorable(newMonitorable);
        updateStatus();
        refreshTable();
        updateLogDisplay();
    }
    
    /**
     * Factory driven by an ActionContext: it reads the "self" thing and "parent" composite, asks
     * the thing for its source through its getMonitorable action, and builds the panel inside a
     * new composite. It attaches the designer, creates the thing's children into that composite,
     * and returns the composite.
     */
    public static Composite create(ActionContext actionContext) {
    	Thing self = (Thing) actionContext.getObject("self");
    	Composite parent = (Composite) actionContext.getObject("parent");
    	
    	Monitorable monitorable = (Monitorable) self.doAction("getMonitorable", actionContext);
    	
    	Composite composite = new Composite(parent, SWT.NONE);
    	MonitoringPanel panel = new MonitoringPanel(composite);
    	
    	Designer.attach(composite, self.getMetadata().getPath(), actionContext);
    	
    	if(monitorable != null) {
    		panel.setMonitorable(monitorable);
    	}
    	
    	// Children get the panel's composite as "parent", so they join its one-column grid below
    	// the sash.
    	for(Thing child : self.getChilds()) {
    		child.doAction("create", actionContext, "parent", composite);
    	}
    	
    	// Stores the panel rather than the composite, so later actions can reach setMonitorable
    	// under the thing's name.
    	actionContext.g().put(self.getMetadata().getName(), panel);
    	
    	return composite;
    }
}
