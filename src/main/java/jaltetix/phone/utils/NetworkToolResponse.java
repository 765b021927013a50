package jaltetix.phone.utils;

/**
 * 
 * 網路取得資料後，要返回訊號給主程式，主程式需實作這個interface
 */
public interface NetworkToolResponse {

	/**
	 * 網路取得資料後，要返回訊號給主程式
	 * @param status 請求網址是否緊成功
	 * @param responseData 如果status為null，responseData代表取得的資料，否則responseData代表取得資料時的錯誤訊息
	 * @param secondParameter 依照使用者定義回傳的Object
	 */
	public void httpDataGotten(String status, String responseData,Object secondParameter,Object thirdParameter);

}
