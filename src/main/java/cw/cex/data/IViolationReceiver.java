package cw.cex.data;

/**
 * 违章消息接收者
 */
public interface IViolationReceiver {
}
