package net.galnenia.arachne.websocket;

//参考文档命令
public interface WebSocketOpcode{
	//%x0：标识前一个数据帧的延续。
    int CONTINUATION=0;
    //%x1：文本类型。
    int TEXT=1;
    //%x2：二进制类型。
    int BINARY=2;
    //%x3-7：保留值未被使用。
    //%x8：连接关闭。
    int CLOSE=8;
    //%x9：ping。
    int PING=9;
    //%xA：pong。
    int PONG=10;
    //%xB-F：保留值未被使用。
}
