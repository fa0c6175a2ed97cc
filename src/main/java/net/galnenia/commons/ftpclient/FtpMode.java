package net.galnenia.commons.ftpclient;

/**
ftp通讯模式
**/
public enum FtpMode{
	/**
	被动模式
	**/
	PASV,

	/**
	主动模式
	**/
	PORT;
}
