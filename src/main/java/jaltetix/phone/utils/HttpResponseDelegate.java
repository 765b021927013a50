package jaltetix.phone.utils;

/**
 * 
 * 取得資料後，要返回訊號給主程式，主程式需實作這個interface
 */
public interface HttpResponseDelegate {

	/**
	 * 取得資料後，要返回訊號給主程式
	 * @param dataContent 取得的資料
	 * @param delegateTag 依照使用者定義回傳的tag
	 */
	public void httpResponsed(String status,String dataContent,Object delegateTag);
}
