package cw.cex.data;

/**
 * 每个用户的违章消息接收者
 */
public class TrafficViolation implements IViolationReceiver {
}
