<?php
// Installs the local WordPress site that stubs/wordpress/start serves and seeds it anew: the app's
// categories with the ids it asks for, a post of today and of yesterday in each (none today for
// the novena, so that the empty case shows), and the `acerca-de` page.
$_SERVER['HTTP_HOST'] = $argv[1];
define('WP_INSTALLING', true);
require '/usr/share/wordpress/wp-load.php';
require_once ABSPATH . 'wp-admin/includes/upgrade.php';
require_once ABSPATH . 'wp-admin/includes/taxonomy.php';
global $wpdb, $wp_rewrite;

if (!is_blog_installed()) {
    wp_install('San Pablo', 'admin', 'admin@' . $argv[1], true, '', wp_generate_password());
}
$wp_rewrite->set_permalink_structure('/%year%/%monthnum%/%day%/%postname%/');
flush_rewrite_rules(false);

$categories = [
    1 => ['Evangelio', 'evangelio'], 2 => ['Evento', 'evento'], 6 => ['Laudes', 'laudes'],
    8 => ['Vísperas', 'visperas'], 11 => ['Salmos', 'salmos'], 13 => ['Reflexiones', 'reflexiones'],
    15 => ['Novena', 'novena'],
];
foreach ($categories as $id => [$name, $slug]) {
    if ($id == 1) {
        wp_update_term(1, 'category', ['name' => $name, 'slug' => $slug]);
    } elseif (!get_term($id, 'category')) {
        $wpdb->query($wpdb->prepare("ALTER TABLE {$wpdb->terms} AUTO_INCREMENT = %d", $id));
        $term = wp_insert_term($name, 'category', ['slug' => $slug]);
        if (is_wp_error($term) || $term['term_id'] != $id) {
            fwrite(STDERR, "category $name did not get id $id\n");
            exit(1);
        }
    }
}

foreach (get_posts(['post_type' => ['post', 'page'], 'post_status' => 'any', 'numberposts' => -1]) as $old) {
    wp_delete_post($old->ID, true);
}
$today = current_time('Y-m-d');
$days = ['hoy' => $today, 'ayer' => date('Y-m-d', strtotime("$today -1 day"))];
foreach ($categories as $id => [$name, $slug]) {
    foreach ($days as $word => $day) {
        if ($id == 15 && $word == 'hoy') {
            continue;
        }
        $post = wp_insert_post([
            'post_title' => "$name del $day",
            'post_name' => "$slug-$day",
            'post_content' => "<p>$name del día $day ($word), de la categoría $id.</p>",
            'post_status' => 'publish',
            'post_date' => "$day 00:01:00",
            'post_category' => [$id],
        ]);
        wp_publish_post($post);
    }
}
wp_insert_post([
    'post_type' => 'page',
    'post_title' => 'Acerca de',
    'post_name' => 'acerca-de',
    'post_content' => '<p>Página de prueba del sitio local que lee la aplicación.</p>',
    'post_status' => 'publish',
]);
echo "Seeded categories " . implode(', ', array_keys($categories)) . " for $today and the day before\n";
