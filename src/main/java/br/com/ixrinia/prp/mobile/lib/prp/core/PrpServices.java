/*
 * An IntentService that runs library operations on its worker thread and also receives each task's
 * start and finish. onHandleIntent maps the action extra to work on a flow kept by PrpCore: run
 * the flow's next task, initialize the library, or enqueue an image-process or upload task.
 * onStart and onFinished save the flow's state and broadcast the task's state and content locally
 * on the task type's action. onFinished also asks the flow manager for the next task; it either
 * enqueues that task or removes the flow and broadcasts STOP with the flow id. onDestroy shuts the
 * core down and broadcasts STOP with no content.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * PrpServices é um serviço em backgroud utilizado para gerenciar e executar tarefas da library em backgroud
 * 
 *
 */
public class PrpServices extends IntentService implements SimpleOperationLib<Task, Task> {

    private PrpCore core;
    private LocalBroadcastManager broadcaster;

    /**
     * É um construtor vazio
     */
    public PrpServices() {
        super("PrpServices");
    }

    /**
     * Um construtor passando o nome do serviço
     * @param name nome do serviço
     */
    public PrpServices(String name) {
        super(name);
    }

    /**
     * Any exception from creating or enqueuing the task is only logged, so the intent ends without
     * a broadcast.
     */
    private void executeTask(PrpFlow flow, PrpOperation operation){
        try
        {
        	Task task = core.createTask(operation);
            core.enqueue(flow, task);

        } catch (Exception ex){
            Log.e("PRPLIB", "Erro inesperado na library" + ex.toString(), ex);
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        Log.d("PRPLIB", "PrpLib Service created");
        // Sets up the core with this service as context and the existing custom provider. The
        // broadcaster is bound to the core's context, and both must exist before any intent or
        // callback arrives.
        this.core = PrpCore.getInstance().setup(this, PrpCore.getInstance().getCustomProvider());
        this.broadcaster = LocalBroadcastManager.getInstance(core.getContext());
    }

    @Override
    public void onDestroy() {

        Log.d("PRPLIB", "PrpLib Service destroyed");

        // The core is shut down before the STOP broadcast, and this STOP carries no flow id,
        // unlike the per-flow STOP sent from onFinished.
        core.shutdown();
        Intent broadcast = new Intent(PrpOperation.STOP.getAction());
    	broadcaster.sendBroadcast(broadcast);
        super.onDestroy();
    }

    @Override
    public void onFinished(Task task) {

        // Locked on the service, so the state saves and broadcasts of onStart and onFinished never
        // interleave.
        synchronized (this) {

            Log.d("PRPLIB", "onFineshed " + task.getType().toString() + " : " + task.getState().getStatus());

            // The next task is asked for before the flow records this task's state.
            Task nextTask = core.getCustomProvider().PrpFlowManager().onFinishedTask(task);
            PrpFlow flow = task.getFlow();

            if (flow != null){
                flow.setTaskState(task.getType(), task.getState());
                core.persistFlow(flow);
            }

            Intent intent = new Intent(task.getType().getAction());
            intent.putExtra("prp.service.operation.status", task.getState());
            intent.putExtra("prp.service.operation.content", task.getContent());

            broadcaster.sendBroadcast(intent);

            // Tarefa de inicialização não encadeia a próxima tarefa
            if (task.getType() == PrpOperation.INIT_CONFIG)
                return;

            if (nextTask != null){
                core.enqueue(flow, nextTask);
            } else {
                if (flow != null){
                    flow = core.removeFlow(flow);
                    // If removeFlow returns null, no per-flow STOP is sent.
                    if (flow != null)
                    // Notificação global para todo aplicativo que o processo finalizou.
                    {
                        Intent broadcast = new Intent(PrpOperation.STOP.getAction());
                        broadcast.putExtra("prp.service.operation.content", flow.getFlowId());
                    	broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            // The intent must carry extras. A missing action is handled as an upload.
            String flowId = intent.getExtras().getString("prpservice.flowid");
            String action = intent.getExtras().getString("prpservice.action");
            if (action == null) action = "prpservice.action.upload";

            if (action.equals("prpservice.action.nexttask")) {

                // An unknown flow id does nothing.
                PrpFlow flow = core.getFlow(flowId);

                // Executa a próxima tarefa do fluxo
                if (flow != null)
                    flow.execute(this);

            } else if (action.equals("prpservice.action.init")) {	// Inicializa a biblioteca

                // Initialization runs with this service as its listener.
                core.runInit(this);

            } else if (action.equals("prpservice.action.getresponse")) { // Inicia o processamento da imagem

                PrpFlow flow = core.getFlow(flowId);
                if (flow != null)
                    executeTask(flow, PrpOperation.IMAGE_PROCESS);

            } else if (action.equals("prpservice.action.upload")) { // Envio das imagens.

                PrpFlow flow = core.getFlow(flowId);
                if (flow != null)
                    executeTask(flow, PrpOperation.UPLOAD_FILE);
            }
        }
    }

    @Override
    public void onStart(Task task) {

        synchronized (this){

            PrpFlow flow = task.getFlow();
            if (flow != null){
                // Records the task as the flow's current task and saves the flow before the start
                // broadcast goes out.
                flow.setCurrentTask(task);
                core.persistFlow(flow);
            }

            Intent intent = new Intent(task.getType().getAction());
            intent.putExtra("prp.service.operation.status", task.getState());
            intent.putExtra("prp.service.operation.content", task.getContent());
            broadcaster.sendBroadcast(intent);
        }
    }

}
