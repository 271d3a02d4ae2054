// Stand-in for Mob's SMS SDK (not served by any registry): the callback that SMSSDK answers through.
package cn.smssdk;

public class EventHandler {

    /**
     * @param data on RESULT_COMPLETE what the event gives back, else a Throwable whose message is
     *             JSON with a "detail" for the user
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
