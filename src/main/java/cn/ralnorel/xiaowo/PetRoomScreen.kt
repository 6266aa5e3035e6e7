/*
 * A full-screen pet room that shows the pet from model.state, or a newer copy returned by the last
 * change. Taps, buttons and scene gestures go through interact, which posts to a feed, care or
 * facility path through model.mutate and keeps the returned pet as an optimistic copy. Each
 * success sets currentAction and bumps a counter that starts a one-shot animation, and interaction
 * stays blocked until the animation clears the action. Dialogue loads once on open, and openSource
 * turns its source into a memory, a question answer or an anniversary dialog. Boolean flags open
 * the shop, wallet, journal and name editor, which are drawn after the main dialog.
 */
package cn.ralnorel.xiaowo

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

@Composable
fun PetRoom(model: AppModel,onClose:()->Unit,onOpenTasks:()->Unit,onOpenPlay:()->Unit){
    val pet=obj(model.state,"pet")
    var optimisticPet by remember{mutableStateOf<JSONObject?>(null)}
    // The optimistic copy wins only while its revision is strictly greater than the stored pet's.
    // For example, stored 5 and optimistic 6 shows the optimistic pet, and once the state
    // refreshes to 6 the stored pet is shown again.
    val shownPet=optimisticPet?.takeIf{it.optInt("revision")>pet.optInt("revision")}?:pet
    val members=items(model.state,"members")
    // The State object is kept separately so animatePetProgress can read the live action, while
    // currentAction delegates to the same state.
    val actionState=remember{mutableStateOf("")}
    var currentAction by actionState
    // This counter keys the animation effect, so repeating the same action still restarts the
    // animation.
    var interactions by remember{mutableIntStateOf(0)}
    // Set while a mutation is in flight and cleared either by the success callback or by the busy
    // watcher below.
    var awaiting by remember{mutableStateOf(false)}
    var status by remember{mutableStateOf("")}
    var error by remember{mutableStateOf("")}
    var shopOpen by remember{mutableStateOf(false)}
    var walletOpen by remember{mutableStateOf(false)}
    var journalOpen by remember{mutableStateOf(false)}
    var editingName by remember{mutableStateOf(false)}
    var talking by remember{mutableStateOf(false)}
    var dialogue by remember{mutableStateOf<JSONObject?>(null)}
    var memoryDetail by remember{mutableStateOf<JSONObject?>(null)}
    var sourceDetail by remember{mutableStateOf<JSONObject?>(null)}
    val progress=remember{Animatable(0f)}
    val motion=petMotionEnabled()
    // A pet with no revision, or one whose action is still animating (currentAction not blank),
    // accepts no interactions.
    val canInteract=!model.busy&&currentAction.isBlank()&&shownPet.has("revision")
    // The talking flag drops overlapping requests, and both the error and the success callback
    // reset it. The topic is put into the query string unencoded.
    fun talk(topic:String="auto"){if(talking)return
        talking=true;error=""
        model.load("/pet/dialogue?topic=$topic",{error=it;talking=false}){dialogue=it;talking=false}}

    fun interact(action:String,facilityId:String?=null) {
        if(!canInteract)return
        // With zero or negative food no request is sent: the shop opens with a hint instead.
        if(action=="feed"&&shownPet.optInt("food")<=0){error="口粮吃完了。小店里有五份一包的补给，也可以通过记录和互动获得。"
            shopOpen=true
            return}
        awaiting=true;error="";status=""
        // A facility id takes precedence over the action name. The bowl path calls
        // interact("feed") without an id, so it reaches /pet/feed.
        val path=when{
            facilityId!=null->"/pet/facilities/$facilityId/use"
            action=="feed"->"/pet/feed"
            else->"/pet/care"
        }
        // Only the plain care path sends a body, carrying the action. Feed and facility use post
        // an empty object.
        val body=if(facilityId!=null||action=="feed")JSONObject() else json("action" to action)
        // Setting currentAction makes canInteract false until the animation effect clears it.
        // Actions without their own line, such as "ball" and "play", get the else message.
        model.mutate(path,body=body){result-> optimisticPet=result;awaiting=false;currentAction=action;interactions++
            status=when(action){
            "pet" -> "它眯起眼，蹭了蹭你的手。"
            "hug" -> "被稳稳地接住啦。"
            "feed" -> "饭碗空了一点，肚子暖了一点。"
            "watch" -> "窗外的风景，要一起慢慢看。"
            "chase" -> "差一点，就抓到那片羽毛了。"
            "climb" -> "这里高一点，风景也不一样。"
            "scratch" -> "伸展、磨爪，一气呵成。"
            "nap", "rest" -> "找个舒服的姿势，歇一会儿。"
            else -> "再追一圈，再陪你一会儿。"
        }}
    }
    // Does nothing without a dialogue source, and unknown kinds also fall through silently.
    // Memories and anniversaries are looked up in local state, with a refresh if they are missing,
    // while questions are fetched fresh.
    fun openSource(){
        val source= dialogue?.optJSONObject("source")?:return
        when(text(source,"kind")) {
            "memory" -> items(model.state,"memories").find{identity(it)==text(source,"id")}?.let{memoryDetail=it}
                ?:run{error="这条记录可能已被删除，正在刷新。";model.refresh()}
            "question" -> {talking=true
                // Both answers are shown only when the fetched question is marked revealed.
                // Otherwise only a notice appears.
                model.load("/questions",{error=it;talking=false}){response->
                    talking=false
                    val item=items(response,"items").find{identity(it)==text(source,"id")}
                    if(item!=null&&item.optBoolean("revealed"))sourceDetail=json("title" to text(item,"prompt"),
                        "body" to "你的回答\n${text(item,"my_answer")}\n\n另一半的回答\n${text(item,"partner_answer")}")
                    else error="这页答案暂时不能一起翻开。"}}
            "anniversary" -> items(model.state,"anniversaries").find{identity(it)==text(source,"id")}?.let{
                sourceDetail=json("title" to text(it,"title"),"body" to "${text(it,"date")}\n${dayDescription(it)}")
            }?:run{error="这个日子可能已有更新，正在刷新。";model.refresh()}
        }
    }
    // Loads one auto-topic line of dialogue when the room first opens.
    LaunchedEffect(Unit){talk()}
    // 播放一次动作反馈，结束后清空当前动作。
    LaunchedEffect(interactions,motion){if(currentAction.isBlank())return@LaunchedEffect
        progress.snapTo(0f)
        if(motion)withTimeoutOrNull(4200){progress.animatePetProgress(actionState)}else progress.snapTo(1f)
        currentAction=""}
    // If busy drops while awaiting is still true, the success callback never ran, so this is
    // treated as a failed save. It shows model.message, or a retry hint when that is blank.
    LaunchedEffect(model.busy){if(awaiting&&!model.busy){awaiting=false;error=model.message.ifBlank{"刚才没有保存成功，可以再试一次。"}}}
    // The dialog is full width and does not fit system windows, so the safeDrawingPadding below
    // keeps content clear of the system bars.
    Dialog(onDismissRequest=onClose,properties=DialogProperties(usePlatformDefaultWidth=false,decorFitsSystemWindows=false)){
    Surface(Modifier.fillMaxSize(),color=MaterialTheme.colorScheme.background){Column(Modifier.fillMaxSize().safeDrawingPadding()){
        Row(Modifier.fillMaxWidth().padding(horizontal=8.dp),verticalAlignment=Alignment.CenterVertically){
        IconButton(onClose){Text("←")}
        Text(text(shownPet,"name","小团子"),Modifier.weight(1f),style=MaterialTheme.typography.titleLarge,maxLines=1,overflow=TextOverflow.Ellipsis)
        TextButton({walletOpen=true}){Text("${shownPet.optInt("coins")} 小鱼币")}
        TextButton({shopOpen=true}){Text("商店")}}
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){
        Column(Modifier.padding(horizontal=20.dp),verticalArrangement=Arrangement.spacedBy(6.dp)){
            // Text priority: a loading line while talking, then non-blank dialogue text, then a
            // fixed idle sentence.
            Text(if(talking)"它正在翻翻你们的小记忆…"else dialogue?.let{text(it,"text")}?.takeIf{it.isNotBlank()}?:"房间里留了一片阳光，和一个等你的位置。",style=MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){TextButton({talk()},enabled=!talking,contentPadding=PaddingValues(horizontal=0.dp)){Text("说说话")}
                // The "look" button appears only when the dialogue carries a source to open.
                if(dialogue?.optJSONObject("source")!=null)TextButton(::openSource,enabled=!talking){Text("看看")}}
        }
        PetScene(
            stage=shownPet.optInt("stage",1),
            modifier=Modifier.fillMaxWidth().height(330.dp),
            action=currentAction,
            progress=progress.value,
            onPet={interact("pet")},
            // 只有没有打开任何面板或弹窗时，场景才接收互动。
            active=!shopOpen&&!walletOpen&&!journalOpen&&!editingName&&memoryDetail==null&&sourceDetail==null,
            motion=motion,
            equipment=petEquipment(shownPet),
            onHug={interact("hug")},
            onPlay={if(it=="bowl")interact("feed") else interact(when(it){"yarn_ball"->"ball"
                "cat_tree"->"climb"
                "scratching_post"->"scratch"
                "soft_bed"->"nap"
                "feather_wand"->"chase"
                else->"watch"},facilityId=it)}
        )
        Column(Modifier.padding(horizontal=20.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
            Text("轻点摸摸 · 长按抱起 · 点设施陪它玩",style=MaterialTheme.typography.labelSmall,color=MaterialTheme.colorScheme.onSurfaceVariant)
            if(model.offline)Text("现在显示上次同步的状态，照顾记录联网后确认。",style=MaterialTheme.typography.bodySmall,
                color=MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement=Arrangement.spacedBy(16.dp)){
                listOf("satiety" to "饱腹","mood" to "心情","energy" to "精力").forEach{(key,label)->
                    val value=obj(shownPet,"vitals").optInt(key,-1)
                    Column(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(6.dp)){
                        Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween){
                            Text(label,style=MaterialTheme.typography.labelMedium)
                            Text(if(value<0)"—" else value.toString(),style=MaterialTheme.typography.labelMedium)}
                        LinearProgressIndicator({value.coerceIn(0,100)/100f},Modifier.fillMaxWidth().height(5.dp),
                            color=MaterialTheme.colorScheme.secondary,trackColor=MaterialTheme.colorScheme.secondaryContainer)}}}
            FlowRow(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),maxItemsInEachRow=4){
                // "play" and "rest" have no branch of their own in interact, so they go to
                // /pet/care with the action in the body.
                listOf("feed" to "喂食","pet" to "摸摸","play" to "玩耍","rest" to "休息").forEach{(id,label)->
                    OutlinedButton({interact(id)},Modifier.weight(1f).heightIn(min=48.dp),enabled=canInteract,
                        contentPadding=PaddingValues(horizontal=6.dp)){Text(label,maxLines=1)}}}
            // A pending save outranks the last status, which outranks the food count and last-care
            // line.
            Text(when{awaiting->"正在记下这次照顾…"
                    status.isNotBlank()->status
                    else->"口粮 ${shownPet.optInt("food")} 份 · ${petLastCare(shownPet,members,model.userId)}"},
                style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant)
            if(error.isNotBlank())Text(error,style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.error)
            Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween){
                TextButton({journalOpen=true}){Text("记录")}
                TextButton({shopOpen=true},content=ComposableSingletonsPetRoomScreen.shopText)
                // Renaming is disabled while the model is busy.
                TextButton({editingName=true},enabled=!model.busy){Text("改名")}
            }
            Spacer(Modifier.height(12.dp))}
        }}}
    // The shop's update callback stores the pet it returns as the optimistic copy. The trailing
    // callback swaps the shop for the wallet.
    if(shopOpen)PetShop(model,shownPet,{optimisticPet=it},{shopOpen=false}){shopOpen=false;walletOpen=true}
    // Both navigation callbacks close the wallet before handing control to the parent's tasks or
    // play screens.
    if(walletOpen)PetWallet(model,shownPet,{walletOpen=false},{walletOpen=false;onOpenTasks()}){walletOpen=false;onOpenPlay()}
    if(journalOpen)PetJournal(model,shownPet){journalOpen=false}
    if(editingName)PetNameEditor(model,shownPet,{editingName=false}){optimisticPet=it;editingName=false}
    memoryDetail?.let{selected->
        val memory=items(model.state,"memories").find{identity(it)==identity(selected)}
        if(memory!=null)MemoryDetail(model,memory,{memoryDetail=null})
        else AlertDialog(onDismissRequest={memoryDetail=null},
            confirmButton={TextButton({memoryDetail=null},content=ComposableSingletonsPetRoomScreen.gotItText)},
            title={Text("这条记录已经不在了")})}
    sourceDetail?.let{detail->AlertDialog(onDismissRequest={sourceDetail=null},
        confirmButton={TextButton({sourceDetail=null},content=ComposableSingletonsPetRoomScreen.gotItText)},
        title={Text(text(detail,"title"))},
        text={Text(text(detail,"body"),Modifier.heightIn(max=480.dp).verticalScroll(rememberScrollState()))})}
    }
}

// 已装备的设施，跳过空槽位。
fun petEquipment(pet:JSONObject):Map<String,String> {
    val equipped=obj(pet,"equipped")
    // JSON nulls and blank values are dropped. For example, {"bed":"soft_bed","toy":null} yields
    // {"bed":"soft_bed"}.
    return equipped.keys().asSequence().filter{!equipped.isNull(it)&&text(equipped,it).isNotBlank()}.associateWith{text(equipped,it)} }

// 动作对应的简短描述。
fun petActionLabel(action:String):String=when(action) {
    "pet"->"摸了摸脑袋"
    "hug"->"把它抱了起来"
    "feed"->"喂了一份口粮"
    "ball"->"一起追毛线球"
    "play"->"陪它玩了一会儿"
    "chase"->"挥了挥逗猫棒"
    "climb"->"陪它爬上小平台"
    "watch"->"一起坐在窗边"
    "scratch"->"陪它磨了磨爪"
    "nap","rest"->"陪它歇了一会儿"
    else->"来陪过它"
}
