package cw.cex.integrate;

import android.app.Activity;

import cw.cex.ui.alarmManage.AlarmData;

import java.util.Map;

/**
 * 这是一个连接总控接口，其主要功能有三个
 * 1、解析协议，处理接收到的协议数据，按协议规则组装发送到Server的协议数据。
 * 2、与后台后数据交换和维护连接。处理所有与网络数据通信的细节问题
 * 3、提供与其他模块交互功能的对外接口
 * 
 */
public interface IConnectionDirector
{
    /**
     * 创建连接总控
     * @return 创建结果
     */
    public int createConnectionDirector();
    
    /**
     * 停止以删除相应的线程
     */
    public boolean deleteConnectionDirector();
    
    /**
     * 启动连接总控，使与服务器建立连接，该方法会立即返回。<BR>
     * 建立连接的工作将由主业务线程执行。成功启动连接总控后，可以调用
     * getConnectionState() 方法获取连接总控的以下运行状态：
     *  STATE_INITIAL
     *  STATE_LOGIN_OK
     *  STATE_LOGIN_ERR_NORESPONSE
     *  STATE_LOGIN_ERR_USER_PASS
     *  STATE_NETWORK_ERR
     *  STATE_STARTED
     * @return true 调用成功，启动连接总控线程，否则启动失败
     */
    public boolean start();
    
    /**
     * 停止连接，将关闭业务线程并断开相应的通讯链路。
     * @return true 调用成功，关闭连接总控线程。否则关闭失败。
     */
    public boolean stop();
    
    /**
     * 设置需要连接的Server主机IP地址或域名，以及端口号。
     * @param serverAddress Server主机的IP地址或域名
     * @param serverPort Server主机的端口号
     */
    public void setServerAddress(String serverAddress, int serverPort);
    
    /**
     * 通知终端重连
     * @param startType 重连类型
     */
    public boolean reLogin(int startType);
    
    /**
     * 设置启动类型，这个参数需要在调用start()方法之前设置，将影响到start()的具体行为。
     * @param startType 启动类型，有以下取值 
     *  START_TYPE_DEFAULT 默认选项，按正常启动处理
     *  START_TYPE_USER_REGISTER 用户注册启动
     */
    public void setStartType(int startType);
    
    /**
     * 注册一个IUserRegisterListener接口实现，用于注册号码状态回调
     * @param listener 实现了IUserRegisterListener接口的对象
     * @return 注册成功返回true, 否则返回false
     */
    public boolean requestUserRegister(IUserRegisterListener listener,
            final String name, final String password);
    
    /**
     * 跟Server通信来修改账户密码。
     * @param listener 实现了IChangePassword接口的对象，用于获取处理结果
     * @param oldpass 用户原始密码
     * @param newpass 用户新密码
     */
    public boolean requestServerChangePassword(IChangePassword listener,
            String oldpass, String newpass);
    
    /**
     * 忽略IChangePassword监听者对改密码的请求
     * @param listener 原来注册的监听者
     */
    public void requestCancelChangePassword(IChangePassword listener);
    
    /**
     * 向服务器发送一个救援操作确认消息
     * @param confirm 救援操作
     */
    public boolean requestServerRescueConfirm(int confirm);
    
    /**
     * 设置主程序对象，主要用于对主程序进行操作
     * @param mainActivity 主程序对象
     */
    public void setMainActivity(Activity mainActivity);
    
    /**
     * 设置用户名
     * @param userName 用户名
     */
    public void setUserName(String userName);
    
    
    /**
     * 设置密码
     * @param password
     */
    public void setPassword(String password);
    /**
     * 获取会话ID号
     * @return 会话ID号
     */
    public int getSessionID();
    
    /**
     * 设置会话ID号
     * @param sessionID 会话ID号
     */
    public void setSessionID(int sessionID);
    
    
	/*
	 *************************************
	 * 以下是为了在登录后提供部分注册的内容。
	 *************************************
	 */
    /**
     * @return CEX终端编号
     */
    public String getCexNumber();
    /**
     * @param cex CEX终端编号
     */
    public void setCexNumber(String cex);
    /**
     * @return 车辆识别号
     */
    public String getVehicleSerialNumber();
    /**
     * @return  下次保养时间
     */
    public String GetNextMaintenanceDate();
    
    /**
     * 处理短信中解析出的报警数据
     */
    public void getSmsMessageForAlarm(final AlarmData smsTextData);
    
    /**
     * 处理短信中解析出的导航信息
     */
    public void getSmsMessageForNavi(final Map<String, Object> naviMap);
    /**
     * @return 下次保养里程数
     */
    public double GetNextMaintenanceMileage();
    
    /**
     * @return 车辆年审到期时间
     */
    public String GetCarAnnualExamDate();
    
    /**
     * @return 车辆保险到期日期
     */
    public String GetInsuranceExpireDate();
    
    /**
     * @return 车用户名
     */
    public String getDriverName();
    
    /**
     * @return 累计行驶里程
     */
    public double getTotalMileage();
    /**
     * @return 燃料修正系数
     */
    public float getFuelCorrectionFactor();
    
    /**
     * @return 里程修正系数
     */
    public float getMileageCorrectionFactor();
    
    /**
     * @return 累计燃料消耗量
     */
    public double getTotalFuelComsumption();

    /**
     * @return 投保单号
     */
    public String getInsuranceSellingNumber();
    
    /**
     * @return 保护报案号
     */
    public String getInsuranceReportNumber();
    
    /**
     * @return 业务电话号码
     */
    public String getServiceCenterNumber();
    
    /**
     * @return 投保分公司ID
     */
    public String getSubCenterID();

    /**
     * @return 救援服务详情URL
     */
    public String getRescueServiceDetailURL();
    
    /**
     * 添加IConnectionDirectorListener接口实现，用于监听连接总控状态变化
     * @param l
     */
    public boolean addConnectionDirectorListener(IConnectionDirectorListener l);
    public boolean removeConnectionDirectorListener(IConnectionDirectorListener l); 
    
    /**
     * @return 当前连接状态. <p/>
     * 该方法有以下取值
     *  STATE_INITIAL
     *  STATE_LOGIN_OK
     *  STATE_LOGIN_ERR_NORESPONSE
     *  STATE_LOGIN_ERR_USER_PASS
     *  STATE_NETWORK_ERR
     *  STATE_STARTED
     */
    public int getConnectionState();
    
    /**
     * @return 最近一次登录失败代码
     */
    public short getLoginFailedCode();
    
    /**
     * 起始时值，用户可将获取和设置的类型
     */
    public int START_TYPE_DEFAULT = 0; //默认
    public int START_TYPE_USER_REGISTER = 1; //启动类型为用户注册
    
    /**
     * 起始时值，用户可获取到连接总控相应的状态
     */
    public int STATE_INITIAL = 1; //初始状态
    public int STATE_LOGIN_OK = 2;//登录成功状态
    public int STATE_LOGIN_ERR_NORESPONSE = 3; //登录失败状态，登录无响应
    public int STATE_LOGIN_ERR_USER_PASS = 4;//登录失败状态，登录用户或密码错误
    public int STATE_NETWORK_ERR = 5;//网络错误状态
    public int STATE_STARTED = 6; //已启动状态
    public int STATE_STOPPED = 7; //已停止状态
    public int STATE_ALREADY_LOGIN = 8;//以在登录状态
    public int STATE_LOGIN_FAILED = 9;//登录失败
    
    /**
     * 确认时值，用户可将获取和设置的类型
     */
    public int RESCUE_CONFIRM_CANCEL = 0; //救援确认为取消
    public int RESCUE_CONFIRM_OK = 1; //救援确认为确认
    public int RESCUE_CONFIRM_AUTO = 2; //救援确认为自动
    
    /**
     * 业务记录请求
     * @param bid 业务ID
     */
    public int BusinessRecordREQ(short bid);
}
