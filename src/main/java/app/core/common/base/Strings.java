package app.core.common.base;

/**
 * Ids of the string resources that the early registration names.
 */
public final class Strings {

	public static final int app_name = R.string.app_name;
	public static final int ok = R.string.ok;
	public static final int actionbar_aviso = R.string.actionbar_aviso;
	public static final int carregando = R.string.carregando;
	public static final int prizor_sac_title = R.string.prizor_sac_title;
	public static final int prizor_sac_content = R.string.prizor_sac_content;
	public static final int prizor_sac_email = R.string.prizor_sac_email;
	public static final int prizor_sac_phone_1 = R.string.prizor_sac_phone_1;
	public static final int prizor_sac_phone_1_caption = R.string.prizor_sac_phone_1_caption;
	public static final int prizor_sac_phone_2 = R.string.prizor_sac_phone_2;
	public static final int prizor_sac_phone_2_caption = R.string.prizor_sac_phone_2_caption;
	public static final int antecipado_app_id = R.string.antecipado_app_id;
	public static final int antecipado_app_secret = R.string.antecipado_app_secret;
	public static final int antecipado_fidelidade_app_id = R.string.antecipado_fidelidade_app_id;
	public static final int antecipado_fidelidade_app_secret = R.string.antecipado_fidelidade_app_secret;
	public static final int cadastro_masculino = R.string.cadastro_masculino;
	public static final int cadastro_feminino = R.string.cadastro_feminino;
	public static final int cadastro_prefiro_nao_informar = R.string.cadastro_prefiro_nao_informar;
}
