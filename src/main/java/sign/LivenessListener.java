package sign;

import com.dravelin.ivs.alg.Action;
import com.dravelin.ivs.alg.ActionStatus;
import com.dravelin.ivs.alg.FaceQuality;
import com.dravelin.ivs.alg.LightColor;
import com.dravelin.ivs.alg.LiveStatus;

/**
 * 活体检测回调, implemented by the app and called on the main looper
 */
public interface LivenessListener
{
	void update(FaceQuality quality, LiveStatus status);

	void beginAction(Action action);

	void endAction(Action action, ActionStatus status);

	void readyLight(LightColor color);
}
